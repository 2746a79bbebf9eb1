/*
 * Holds at most one activity per Pokemon UUID, either a harvest job or a search mode, with
 * starting one discarding the other. The maps keep insertion order, and the snapshot methods copy
 * their values so callers can stop entries while iterating. The static helpers do the tick
 * arithmetic for attack cooldowns and path timeouts.
 */
package com.fendavan.cobblemonfieldsurvival.woodcutting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WoodcuttingJobService<J, S> {
    private final Map<UUID, J> harvestJobs = new LinkedHashMap<>();
    private final Map<UUID, S> searchModes = new LinkedHashMap<>();

    public J harvest(UUID pokemonUuid) {
        return harvestJobs.get(pokemonUuid);
    }

    public S search(UUID pokemonUuid) {
        return searchModes.get(pokemonUuid);
    }

    public boolean hasHarvest(UUID pokemonUuid) {
        return harvestJobs.containsKey(pokemonUuid);
    }

    public boolean hasSearch(UUID pokemonUuid) {
        return searchModes.containsKey(pokemonUuid);
    }

    public boolean busy(UUID pokemonUuid) {
        return hasHarvest(pokemonUuid) || hasSearch(pokemonUuid);
    }

    public J startHarvest(UUID pokemonUuid, J job) {
        // Removing the search entry first keeps the two maps disjoint, which is what busy() relies
        // on; the previous harvest job, or null, is returned.
        searchModes.remove(pokemonUuid);
        return harvestJobs.put(pokemonUuid, job);
    }

    public S startSearch(UUID pokemonUuid, S mode) {
        // Mirror of startHarvest: any harvest job is dropped so the Pokemon is only ever
        // searching.
        harvestJobs.remove(pokemonUuid);
        return searchModes.put(pokemonUuid, mode);
    }

    public J stopHarvest(UUID pokemonUuid) {
        return harvestJobs.remove(pokemonUuid);
    }

    public S stopSearch(UUID pokemonUuid) {
        return searchModes.remove(pokemonUuid);
    }

    public boolean stop(UUID pokemonUuid) {
        // The non-short-circuit | runs both removals; with || a found harvest job would leave a
        // search mode behind.
        return (harvestJobs.remove(pokemonUuid) != null) | (searchModes.remove(pokemonUuid) != null);
    }

    public List<J> harvestSnapshot() {
        // Returns a copy, so stopping jobs during iteration does not disturb the live map.
        return new ArrayList<>(harvestJobs.values());
    }

    public List<S> searchSnapshot() {
        return new ArrayList<>(searchModes.values());
    }

    public boolean hasHarvestJobs() {
        return !harvestJobs.isEmpty();
    }

    public boolean hasSearchModes() {
        return !searchModes.isEmpty();
    }

    public void clear() {
        harvestJobs.clear();
        searchModes.clear();
    }

    public static boolean attackReady(long tick, long nextAttackTick) {
        return tick >= nextAttackTick;
    }

    public static long nextAttack(long tick, int recoveryTicks) {
        // Recovery of zero or less still waits one tick: tick 100 with recovery 0 gives 101.
        return tick + Math.max(1, recoveryTicks);
    }

    public static boolean pathTimedOut(int pathTicks, int timeoutTicks) {
        // Strictly greater, so a path is still allowed on the tick equal to the timeout.
        return pathTicks > timeoutTicks;
    }
}
