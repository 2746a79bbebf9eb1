package com.fendavan.cobblemonfieldsurvival;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start: the example host loads the mod, a player's typed commands reach it, and its keys open the wheel. */
class ExampleHostTest {
    @Test
    void scriptLinesReachTheModAndKeyVShowsTheWheelsPartyPage() {
        String platform = FieldTestHost.run("/cfs platform");
        assertTrue(platform.contains("[chat] CFS " + CobblemonFieldSurvival.VERSION + " | NeoForge | Cobblemon: present"), platform);
        String wheel = FieldTestHost.run("key V");
        assertTrue(wheel.contains("Field Command") && wheel.contains("General Command") && wheel.contains("Charizard"), wheel);
    }
}
