/*
 * Keeps at most one fill job per owner, in registration order, and finds each job's Pokémon
 * through a supplied function. It also provides tick-based timing helpers for extinguishing.
 * Extinguish searches run every 20 ticks, a stream finishes after 40 elapsed ticks, and work is
 * allowed within a range of 5.0.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** Fill job registry and extinguish timing rules. */
public final class WaterWorkJobService<T> {
    public static final int EXTINGUISH_SEARCH_INTERVAL_TICKS = 20;
    public static final int EXTINGUISH_STREAM_TICKS = 40;
    public static final double EXTINGUISH_WORK_RANGE = 5.0;
    private final Map<UUID, T> fillJobsByOwner = new LinkedHashMap<>();
    private final Function<T, UUID> pokemonId;

    public WaterWorkJobService(Function<T, UUID> pokemonId) { this.pokemonId = pokemonId; }

    public boolean hasOwner(UUID owner) { return fillJobsByOwner.containsKey(owner); }

    public boolean hasPokemon(UUID pokemon) {
        // Linear scan over all jobs; a null pokemon throws on equals.
        for (T job : fillJobsByOwner.values()) if (pokemon.equals(pokemonId.apply(job))) return true;
        return false;
    }

    /**
     * Replaces any existing job for the owner and returns the previous one, or null if there was
     * none.
     */
    public T register(UUID owner, T job) { return fillJobsByOwner.put(owner, job); }

    public T remove(UUID owner) { return fillJobsByOwner.remove(owner); }

    /**
     * Returns a copy in registration order, so callers can remove jobs while iterating over it.
     */
    public List<T> snapshot() { return new ArrayList<>(fillJobsByOwner.values()); }

    public boolean isEmpty() { return fillJobsByOwner.isEmpty(); }

    public void clear() { fillJobsByOwner.clear(); }

    /**
     * When a search is due, the caller runs it and stores nextSearchTick(worldTick).
     */
    public static boolean searchDue(long worldTick, long nextSearchTick) { return worldTick >= nextSearchTick; }

    public static long nextSearchTick(long worldTick) {
        return worldTick + EXTINGUISH_SEARCH_INTERVAL_TICKS;
    }

    /** Compares a squared distance against the extinguish work range. */
    public static boolean withinExtinguishRange(double distanceSquared) {
        // Comparing squared values avoids a square root: range 5.0 allows distanceSquared up to
        // 25.0.
        return distanceSquared <= EXTINGUISH_WORK_RANGE * EXTINGUISH_WORK_RANGE;
    }

    public static int advanceElapsed(int currentElapsedTicks) {
        // Saturates at Integer.MAX_VALUE so the counter never wraps negative and streamComplete
        // stays true.
        return currentElapsedTicks == Integer.MAX_VALUE ? currentElapsedTicks : currentElapsedTicks + 1;
    }

    public static boolean streamComplete(int elapsedTicks) {
        // Starting from 0 and advancing with advanceElapsed, the stream completes on the 40th
        // increment.
        return elapsedTicks >= EXTINGUISH_STREAM_TICKS;
    }

}
