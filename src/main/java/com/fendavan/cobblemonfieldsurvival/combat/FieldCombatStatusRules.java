package com.fendavan.cobblemonfieldsurvival.combat;

import java.util.Objects;

/**
 * Throttling for combat status updates. A changed status is sent immediately,
 * while an unchanged one is refreshed every REFRESH_INTERVAL_TICKS.
 */
public final class FieldCombatStatusRules {
    public static final int REFRESH_INTERVAL_TICKS = 10;

    private FieldCombatStatusRules() {
    }

    public static boolean shouldSend(long tick, long lastTick,
                                     String state, String lastState) {
        // Objects.equals allows null states. With lastTick 100, an unchanged status is resent from
        // tick 110.
        return !Objects.equals(state, lastState)
                || tick - lastTick >= REFRESH_INTERVAL_TICKS;
    }
}
