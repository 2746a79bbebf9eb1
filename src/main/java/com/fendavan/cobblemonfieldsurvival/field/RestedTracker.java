/*
 * Thin facade over RestedStateAccess that adds a default duration from FieldProgressionConfig.
 * When the object is a Cobblemon Pokemon, it also awards care friendship each time Rested is
 * applied; reads and clear delegate unchanged.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.cobblemon.mod.common.pokemon.Pokemon;

public final class RestedTracker {
    public static final String NBT_KEY = RestedStateAccess.NBT_KEY;

    private RestedTracker() {
    }

    public static boolean isRested(Object pokemon, long gameTime) {
        return RestedStateAccess.isRested(pokemon, gameTime);
    }

    public static long restedUntil(Object pokemon) {
        return RestedStateAccess.restedUntil(pokemon);
    }

    public static void apply(Object pokemon, long gameTime) {
        // The duration is read from restedDurationTicks at call time, so config changes apply to
        // the next rest without a restart.
        apply(pokemon, gameTime, FieldProgressionConfig.get().restedDurationTicks);
    }

    public static void apply(Object pokemon, long gameTime, long durationTicks) {
        try {
            RestedStateAccess.apply(pokemon, gameTime, durationTicks);
            // RestedStateAccess.apply prints its own failures rather than throwing, so the
            // friendship award still runs even if the write failed. Objects that are not typed
            // Pokemon get the state but no award.
            if (pokemon instanceof Pokemon typed) {
                CareFriendshipService.awardRest(typed, gameTime);
            }
        } catch (Throwable error) {
            System.err.println("[Cobblemon Field Survival] Could not save Rested state: " + error);
        }
    }

    public static void clear(Object pokemon) {
        RestedStateAccess.clear(pokemon);
    }
}
