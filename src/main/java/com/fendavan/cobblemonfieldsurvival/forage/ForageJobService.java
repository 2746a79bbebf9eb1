/*
 * Registry of forage jobs keyed by owner UUID, generic over the job type, holding at most one job
 * per owner. The supplied function reads a job's pokemon UUID, which lets ownership checks and
 * removal confirm the pokemon as well as the owner. Snapshots copy the entries, and the static
 * timer helpers clamp countdowns and count-ups.
 */
package com.fendavan.cobblemonfieldsurvival.forage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public final class ForageJobService<T> {
    public enum Phase {
        SEARCH_SPOT,
        GO_SPOT,
        FORAGING,
        RETURN_OWNER
    }

    public record OwnedJob<T>(UUID ownerUuid, T job) {}

    /**
     * Insertion order means snapshots list jobs in registration order. Re-registering an existing
     * owner keeps that owner's original position.
     */
    private final Map<UUID, T> jobsByOwner = new LinkedHashMap<>();
    private final Function<T, UUID> pokemonId;

    public ForageJobService(Function<T, UUID> pokemonId) {
        this.pokemonId = pokemonId;
    }

    /**
     * Replaces any existing job for the owner and returns the previous one, or null.
     */
    public T register(UUID ownerUuid, T job) {
        return jobsByOwner.put(ownerUuid, job);
    }

    public T get(UUID ownerUuid) {
        return jobsByOwner.get(ownerUuid);
    }

    public T remove(UUID ownerUuid) {
        return jobsByOwner.remove(ownerUuid);
    }

    public boolean hasOwner(UUID ownerUuid) {
        return jobsByOwner.containsKey(ownerUuid);
    }

    public boolean belongsTo(UUID ownerUuid, UUID pokemonUuid) {
        T job = jobsByOwner.get(ownerUuid);
        // When the owner has a job, `pokemonUuid` must not be null, because equals is called on
        // it.
        return job != null && pokemonUuid.equals(pokemonId.apply(job));
    }

    public Set<UUID> pokemonForOwner(UUID ownerUuid) {
        T job = jobsByOwner.get(ownerUuid);
        return job == null ? Set.of() : Set.of(pokemonId.apply(job));
    }

    /**
     * Removes the job only when it belongs to the given pokemon; otherwise the map is left
     * unchanged and null is returned.
     */
    public T removeOwned(UUID ownerUuid, UUID pokemonUuid) {
        if (!belongsTo(ownerUuid, pokemonUuid)) {
            return null;
        }
        return jobsByOwner.remove(ownerUuid);
    }

    public List<T> snapshot() {
        // Returns a copy, so callers may register or remove jobs while iterating it.
        return new ArrayList<>(jobsByOwner.values());
    }

    public List<OwnedJob<T>> ownedSnapshot() {
        List<OwnedJob<T>> jobs = new ArrayList<>(jobsByOwner.size());
        jobsByOwner.forEach((owner, job) -> jobs.add(new OwnedJob<>(owner, job)));
        return jobs;
    }

    public boolean isEmpty() {
        return jobsByOwner.isEmpty();
    }

    public void clear() {
        jobsByOwner.clear();
    }

    public static int tickTimer(int timer) {
        // Counts down by one and stays at 0 instead of going negative.
        return Math.max(0, timer - 1);
    }

    public static int incrementTimer(int timer) {
        // Stops at Integer.MAX_VALUE so the count cannot wrap to a negative value.
        return timer == Integer.MAX_VALUE ? timer : timer + 1;
    }
}
