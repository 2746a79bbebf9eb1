/*
 * Tracks cooldowns in memory as absolute end ticks per key. Callers build a Key with one of the
 * three factory methods, check it with ready or remainingTicks against the current tick, and start
 * a cooldown with commit. A key with no entry counts as ready. Entries are never removed by time
 * passing, only by clear or clearAction.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ActionCooldownManager {
    public enum Scope { PLAYER, POKEMON, WORLD_POKEMON }

    private final Map<Key, Long> cooldowns = new HashMap<>();

    public static Key player(String action, UUID player) {
        return new Key(Scope.PLAYER, action, player, "");
    }

    public static Key pokemon(String action, UUID pokemon) {
        return new Key(Scope.POKEMON, action, pokemon, "");
    }

    public static Key worldPokemon(String action, String world, UUID pokemon) {
        // A null world becomes the empty string so that the Key constructor accepts it.
        return new Key(Scope.WORLD_POKEMON, action, pokemon, world == null ? "" : world);
    }

    public boolean ready(Key key, long tick) {
        return remainingTicks(key, tick) <= 0L;
    }

    public long remainingTicks(Key key, long tick) {
        // Remaining time is the stored end tick minus now, floored at zero. A missing key reads as
        // end tick 0, so it is always ready.
        return Math.max(0L, cooldowns.getOrDefault(key, 0L) - tick);
    }

    public long remainingSeconds(Key key, long tick) {
        return secondsFromTicks(remainingTicks(key, tick));
    }

    public static int secondsFromTicks(long ticks) {
        // Rounds up at 20 ticks per second: 1 tick gives 1, 20 gives 1, 21 gives 2 and 0 gives 0.
        return (int) Math.max(0L, (ticks + 19L) / 20L);
    }

    public long commit(Key key, long tick, long durationTicks) {
        // A negative duration counts as zero, which makes the key ready again at this same tick.
        long end = tick + Math.max(0L, durationTicks);
        cooldowns.put(key, end);
        return end;
    }

    public void clear() {
        cooldowns.clear();
    }

    public void clearAction(String action) {
        cooldowns.keySet().removeIf(key -> key.action.equals(action));
    }

    public record Key(Scope scope, String action, UUID owner, String world) {
        public Key {
            if (scope == null || action == null || owner == null || world == null) {
                throw new IllegalArgumentException("Cooldown keys cannot contain null values");
            }
        }
    }
}
