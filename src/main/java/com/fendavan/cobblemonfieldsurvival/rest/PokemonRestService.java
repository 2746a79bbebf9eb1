/*
 * Tracks which Pokémon each owner has resting, when each rest began, which ones already received
 * an automatic sleep cast, and where each is held in place. add, remove and removeOwner keep these
 * maps and the battle-lock set in step. tickRest and shouldBeginAutomaticRest hold the stamina
 * rules that start and end a rest. The battle-lock set is static and shared across instances,
 * while the other collections belong to one instance.
 */
package com.fendavan.cobblemonfieldsurvival.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

public final class PokemonRestService {
    public enum Transition { CONTINUE, WAKE_RESTED, STOP_INVALID }
    public record TickResult(Transition transition, double stamina) {}

    /**
     * Static so battleLocked can be checked without an instance; clear() on any instance empties
     * it for all of them.
     */
    private static final Set<UUID> BATTLE_LOCKS = new HashSet<>();
    private final Map<UUID, Set<UUID>> restingByOwner = new HashMap<>();
    private final Map<UUID, Long> startedAt = new HashMap<>();
    private final Set<UUID> automaticSleepCast = new HashSet<>();
    private final Map<UUID, Vec3> positionLocks = new HashMap<>();

    public static boolean battleLocked(UUID entityUuid) {
        return entityUuid != null && BATTLE_LOCKS.contains(entityUuid);
    }

    public boolean isResting(UUID owner, UUID pokemon) {
        Set<UUID> resting = restingByOwner.get(owner);
        return resting != null && resting.contains(pokemon);
    }

    public boolean hasResting(UUID owner) {
        return restingByOwner.containsKey(owner);
    }

    /**
     * Returns a copy, so callers may iterate it while calling remove.
     */
    public Set<UUID> resting(UUID owner) {
        Set<UUID> resting = restingByOwner.get(owner);
        return resting == null ? Set.of() : new HashSet<>(resting);
    }

    public List<Map.Entry<UUID, Set<UUID>>> ownerSnapshot() {
        List<Map.Entry<UUID, Set<UUID>>> result = new ArrayList<>();
        // Each owner's set is copied, so the snapshot stays stable if rests change during
        // iteration.
        restingByOwner.forEach((owner, pokemon) -> result.add(Map.entry(owner, new HashSet<>(pokemon))));
        return result;
    }

    /**
     * Returns false for a Pokémon already resting under this owner, leaving its original start
     * tick in place.
     */
    public boolean add(UUID owner, UUID pokemon, long tick) {
        if (!restingByOwner.computeIfAbsent(owner, ignored -> new HashSet<>()).add(pokemon)) return false;
        startedAt.put(pokemon, tick);
        BATTLE_LOCKS.add(pokemon);
        return true;
    }

    public boolean remove(UUID owner, UUID pokemon) {
        Set<UUID> resting = restingByOwner.get(owner);
        if (resting == null || !resting.remove(pokemon)) return false;
        startedAt.remove(pokemon);
        BATTLE_LOCKS.remove(pokemon);
        positionLocks.remove(pokemon);
        // Dropping emptied owner entries keeps hasResting true only while at least one Pokémon
        // rests.
        if (resting.isEmpty()) restingByOwner.remove(owner);
        return true;
    }

    public Set<UUID> removeOwner(UUID owner) {
        Set<UUID> removed = restingByOwner.remove(owner);
        if (removed == null) return Set.of();
        removed.forEach(pokemon -> {
            startedAt.remove(pokemon);
            BATTLE_LOCKS.remove(pokemon);
            positionLocks.remove(pokemon);
        });
        // Returns a copy of the removed set, or an empty set when the owner had none.
        return new HashSet<>(removed);
    }

    public long sleptTicks(UUID pokemon, long tick) {
        // An unknown Pokémon counts as starting now, and a tick before the start is clamped, so
        // the result is never negative.
        return Math.max(0, tick - startedAt.getOrDefault(pokemon, tick));
    }

    /**
     * Adds rate × hunger multiplier × elapsed seconds, each negative factor read as 0, and caps
     * the result at maximum. It wakes only when stamina is within 0.0001 of maximum and the
     * minimum sleep time has passed. Example: stamina 90, max 100, rate 5, hunger 1, elapsed 1
     * gives 95 and CONTINUE.
     */
    public TickResult tickRest(boolean validEntity, boolean fainted, boolean validConditions, double stamina,
            double maximumStamina, double recoveryPerSecond, double hungerMultiplier, double elapsedSeconds,
            UUID pokemon, long tick, long requiredSleepTicks) {
        // Any invalid condition stops the rest with stamina unchanged.
        if (!validEntity || fainted || !validConditions) return new TickResult(Transition.STOP_INVALID, stamina);
        double recovered = Math.min(maximumStamina, stamina + Math.max(0, recoveryPerSecond)
                * Math.max(0, hungerMultiplier) * Math.max(0, elapsedSeconds));
        boolean rested = recovered >= maximumStamina - .0001
                && sleptTicks(pokemon, tick) >= Math.max(0, requiredSleepTicks);
        return new TickResult(rested ? Transition.WAKE_RESTED : Transition.CONTINUE, recovered);
    }

    public boolean shouldBeginAutomaticRest(boolean summoned, boolean exhausted, double stamina,
            double maximumStamina, double threshold, boolean validConditions, UUID owner, UUID pokemon) {
        // Missing ids, an existing rest or bad conditions block a start even when the Pokémon is
        // exhausted.
        if (!summoned || pokemon == null || owner == null || isResting(owner, pokemon) || !validConditions) return false;
        if (exhausted) return true;
        // Threshold is clamped to 0..1; with maximum 100 and threshold 0.25, rest begins at
        // stamina 25 or below.
        return maximumStamina > 0 && stamina <= maximumStamina * Math.max(0, Math.min(1, threshold));
    }

    public boolean beginAutomaticSleep(UUID pokemon) {
        // True only on the first call for a Pokémon, until endAutomaticSleep clears it, so the
        // cast happens once per sleep.
        return automaticSleepCast.add(pokemon);
    }

    public void endAutomaticSleep(UUID pokemon) {
        automaticSleepCast.remove(pokemon);
    }

    public Vec3 lockPosition(UUID pokemon, Supplier<Vec3> anchor) {
        // The anchor supplier runs only when no lock exists, so the first position is kept until
        // remove or retainPositionLocks drops it.
        return positionLocks.computeIfAbsent(pokemon, ignored -> anchor.get());
    }

    public void retainPositionLocks(Set<UUID> pokemon) {
        // Drops locks for every Pokémon not in the given set.
        positionLocks.keySet().retainAll(pokemon);
    }

    public void clear() {
        restingByOwner.clear();
        startedAt.clear();
        automaticSleepCast.clear();
        positionLocks.clear();
        BATTLE_LOCKS.clear();
    }
}
