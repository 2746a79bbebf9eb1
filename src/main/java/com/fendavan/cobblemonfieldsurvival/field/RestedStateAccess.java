/*
 * Stores a Pokémon's Rested state as one absolute game-time deadline under NBT_KEY in its
 * persistent data tag, reaching getLong and putLong by reflection on the tag object that
 * CobblemonFieldAccess returns. A Pokémon counts as rested while that deadline is later than the
 * current game time, and clearing writes zero. Read failures give 0 (not rested), and write
 * failures are printed to standard error instead of being thrown.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.lang.reflect.Method;

public final class RestedStateAccess {
    public static final String NBT_KEY = "cobblemonfieldsurvival_rested_until";

    private RestedStateAccess() {
    }

    public static boolean isRested(Object pokemon, long gameTime) {
        // Strictly greater, so the state has already expired when gameTime equals the deadline:
        // deadline 1200 at gameTime 1200 gives false.
        return restedUntil(pokemon) > gameTime;
    }

    public static long restedUntil(Object pokemon) {
        try {
            var tag = CobblemonFieldAccess.persistentData(pokemon);
            Method getLong = tag.getClass().getMethod("getLong", String.class);
            return ((Number) getLong.invoke(tag, NBT_KEY)).longValue();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    public static void apply(Object pokemon, long gameTime, long durationTicks) {
        try {
            var tag = CobblemonFieldAccess.persistentData(pokemon);
            // Negative durations are floored to zero, so apply at gameTime 500 with -100 stores
            // 500, which isRested already treats as expired.
            tag.getClass().getMethod("putLong", String.class, long.class)
                    .invoke(tag, NBT_KEY, gameTime + Math.max(0L, durationTicks));
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not save Rested state: " + error);
        }
    }

    public static void clear(Object pokemon) {
        try {
            var tag = CobblemonFieldAccess.persistentData(pokemon);
            tag.getClass().getMethod("putLong", String.class, long.class)
                    .invoke(tag, NBT_KEY, 0L);
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not clear Rested state: " + error);
        }
    }
}
