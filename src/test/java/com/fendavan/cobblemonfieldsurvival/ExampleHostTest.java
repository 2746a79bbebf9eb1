package com.fendavan.cobblemonfieldsurvival;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start: the example host loads the mod and a player's typed commands reach it. */
class ExampleHostTest {
    @Test
    void platformCommandAnswersThroughTheClientConnection() {
        String out = FieldTestHost.run("/cfs platform");
        assertTrue(out.contains("[chat]"), out);
    }
}
