/*
 * Keeps at most one job per owner UUID, using the supplied function to read each job's Pokémon
 * UUID for lookups. A LinkedHashMap keeps registration order, which snapshot reproduces. timedOut
 * is a stateless age check that callers supply ticks to.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** Ownership registry for Cobweb Wall jobs, keyed by owner. */
public final class CobwebWallJobService<T> {
    private final Map<UUID, T> jobsByOwner = new LinkedHashMap<>();
    private final Function<T, UUID> pokemonId;

    public CobwebWallJobService(Function<T, UUID> pokemonId) {
        this.pokemonId = pokemonId;
    }

    public boolean hasOwner(UUID ownerUuid) { return jobsByOwner.containsKey(ownerUuid); }

    /**
     * Scans every job linearly, since jobs are keyed by owner rather than by Pokémon.
     */
    public boolean hasPokemon(UUID pokemonUuid) {
        for (T job : jobsByOwner.values()) {
            if (pokemonUuid.equals(pokemonId.apply(job))) return true;
        }
        return false;
    }

    /**
     * Replaces any existing job for the owner and returns it, or null if there was none.
     */
    public T register(UUID ownerUuid, T job) { return jobsByOwner.put(ownerUuid, job); }
    public T remove(UUID ownerUuid) { return jobsByOwner.remove(ownerUuid); }
    /**
     * A copy, so callers can register or remove while iterating over it.
     */
    public List<T> snapshot() { return new ArrayList<>(jobsByOwner.values()); }
    public boolean isEmpty() { return jobsByOwner.isEmpty(); }
    public void clear() { jobsByOwner.clear(); }

    /**
     * Strictly greater: started at 100 with timeout 200, tick 300 is not timed out and tick 301
     * is.
     */
    public static boolean timedOut(long tick, long startedTick, long timeoutTicks) {
        return tick - startedTick > timeoutTicks;
    }
}
