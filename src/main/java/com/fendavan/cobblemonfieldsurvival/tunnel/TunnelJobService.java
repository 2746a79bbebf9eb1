/*
 * Keeps one tunnel job per Pokémon UUID in a map that preserves registration order, and answers
 * lookups by Pokémon or by owner. Ownership is never stored separately: the two functions passed
 * to the constructor pull the owner and Pokémon UUIDs out of each job whenever a query needs them.
 * Owner queries scan every job, so their cost grows with the number of active jobs. Two static
 * helpers manage the impact countdown that a job carries between strikes.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Server-owned fixed-step tunnel job state; safe to unit-test without Minecraft classes. */
public final class TunnelJobService<T> {
    public enum Phase { MOVE_TO_FACE, PREPARE_BLOCK, STRIKE_BLOCK, VERIFY_SLICE }

    /**
     * Insertion order decides which job firstForOwner returns when one owner has several, and the
     * order of snapshot and pokemonForOwner.
     */
    private final Map<UUID, T> jobsByPokemon = new LinkedHashMap<>();
    private final Function<T, UUID> ownerId;
    private final Function<T, UUID> pokemonId;

    public TunnelJobService(Function<T, UUID> ownerId, Function<T, UUID> pokemonId) {
        this.ownerId = ownerId;
        this.pokemonId = pokemonId;
    }

    /**
     * Registering again under the same UUID replaces the old job and returns it, so callers can
     * tell whether one was already running.
     */
    public T register(UUID pokemonUuid, T job) {
        return jobsByPokemon.put(pokemonUuid, job);
    }

    public T get(UUID pokemonUuid) {
        return jobsByPokemon.get(pokemonUuid);
    }

    public T owned(UUID ownerUuid, UUID pokemonUuid) {
        T job = jobsByPokemon.get(pokemonUuid);
        // A job held by a different owner reads as absent, so callers get null for both a missing
        // job and a foreign one.
        return job != null && ownerUuid.equals(ownerId.apply(job)) ? job : null;
    }

    public T firstForOwner(UUID ownerUuid) {
        for (T job : jobsByPokemon.values()) {
            if (ownerUuid.equals(ownerId.apply(job))) return job;
        }
        return null;
    }

    public boolean hasOwner(UUID ownerUuid) {
        return firstForOwner(ownerUuid) != null;
    }

    public T remove(UUID pokemonUuid) {
        return jobsByPokemon.remove(pokemonUuid);
    }

    public T removeOwned(UUID ownerUuid, UUID pokemonUuid) {
        T job = owned(ownerUuid, pokemonUuid);
        // The ownership check comes first, so a request from a non-owner removes nothing.
        return job == null ? null : jobsByPokemon.remove(pokemonUuid);
    }

    public Set<UUID> pokemonForOwner(UUID ownerUuid) {
        Set<UUID> pokemon = new LinkedHashSet<>();
        for (T job : jobsByPokemon.values()) {
            if (ownerUuid.equals(ownerId.apply(job))) pokemon.add(pokemonId.apply(job));
        }
        return pokemon;
    }

    public List<T> removeOwner(UUID ownerUuid) {
        List<T> removed = new ArrayList<>();
        // Iterates a copy because removing entries from the live values view during the loop would
        // fail.
        for (T job : snapshot()) {
            if (!ownerUuid.equals(ownerId.apply(job))) continue;
            jobsByPokemon.remove(pokemonId.apply(job));
            removed.add(job);
        }
        return removed;
    }

    public List<T> snapshot() {
        return new ArrayList<>(jobsByPokemon.values());
    }

    public boolean isEmpty() {
        return jobsByPokemon.isEmpty();
    }

    public void clear() {
        jobsByPokemon.clear();
    }

    /** Counts the impact timer down by one, never below zero. */
    public static int tickImpactTimer(int current) {
        // For example, 2 becomes 1, and 0 stays 0.
        return Math.max(0, current - 1);
    }

    public static int resetImpactTimer(int configuredInterval) {
        // Intervals below 3 are raised to 3: a configured 1 gives 3, a configured 10 stays 10.
        return Math.max(3, configuredInterval);
    }
}
