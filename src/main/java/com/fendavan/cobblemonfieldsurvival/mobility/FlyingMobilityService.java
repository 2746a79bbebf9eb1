/*
 * Keeps three independent per-player maps keyed by player UUID: the catch assignment with its
 * phase, a safe-descent deadline and a particle deadline, all measured in ticks that the caller
 * supplies. A catch starts in READY when assigned. beginRushing and beginHolding only change the
 * phase of a catch that already exists. evaluateCatch combines the stored phase with motion values
 * the caller measures and returns a decision, which the caller must act on. Safe descent and
 * particles are plain deadlines compared against the given tick. clearPlayer and clear drop state
 * from all three maps together.
 */
package com.fendavan.cobblemonfieldsurvival.mobility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Catch, safe-descent, and particle state for flying Pokémon. */
public final class FlyingMobilityService {
    /**
     * READY means a catch is assigned but not acting; isRescuing treats both RUSHING and HOLDING
     * as an active rescue.
     */
    public enum CatchPhase { READY, RUSHING, HOLDING }

    public enum CatchDecision {
        WAIT, START_RESCUE, CONTINUE_RESCUE, RELEASE, CANCEL_INVALID, CANCEL_EXHAUSTED
    }

    public enum TimedDecision { ACTIVE, EXPIRED, MISSING }

    /**
     * The record is immutable, so a phase change replaces the whole entry; phaseStartedTick stays
     * 0 until a phase is begun.
     */
    private record CatchState(UUID pokemon, CatchPhase phase, long phaseStartedTick) {}

    private final Map<UUID, CatchState> catches = new HashMap<>();
    private final Map<UUID, Long> safeDescentUntil = new HashMap<>();
    private final Map<UUID, Long> particlesUntil = new HashMap<>();

    /**
     * Replaces any earlier catch for the player and resets it to READY at tick 0; returns the
     * previously assigned Pokémon UUID so the caller can let it go, or null if there was none.
     */
    public UUID assignCatch(UUID player, UUID pokemon) {
        CatchState previous = catches.put(player, new CatchState(pokemon, CatchPhase.READY, 0L));
        return previous == null ? null : previous.pokemon();
    }

    public UUID catchPokemon(UUID player) {
        CatchState state = catches.get(player);
        return state == null ? null : state.pokemon();
    }

    public boolean hasCatch(UUID player) { return catches.containsKey(player); }

    public CatchPhase catchPhase(UUID player) {
        CatchState state = catches.get(player);
        return state == null ? null : state.phase();
    }

    public boolean isRushing(UUID player) { return catchPhase(player) == CatchPhase.RUSHING; }
    public boolean isHolding(UUID player) { return catchPhase(player) == CatchPhase.HOLDING; }
    public boolean isRescuing(UUID player) {
        CatchPhase phase = catchPhase(player);
        return phase == CatchPhase.RUSHING || phase == CatchPhase.HOLDING;
    }

    /**
     * These do nothing when the player has no catch, because updatePhase only rewrites an existing
     * entry.
     */
    public void beginRushing(UUID player, long tick) { updatePhase(player, CatchPhase.RUSHING, tick); }
    public void beginHolding(UUID player, long tick) { updatePhase(player, CatchPhase.HOLDING, tick); }

    public UUID stopCatch(UUID player) {
        CatchState state = catches.remove(player);
        return state == null ? null : state.pokemon();
    }

    /**
     * Returns a fresh player-to-Pokémon map, so callers can iterate over it while stopping
     * catches.
     */
    public Map<UUID, UUID> catchSnapshot() {
        Map<UUID, UUID> result = new HashMap<>();
        catches.forEach((player, state) -> result.put(player, state.pokemon()));
        return result;
    }

    public Set<UUID> rushingPlayers() {
        Set<UUID> result = new HashSet<>();
        catches.forEach((player, state) -> {
            if (state.phase() == CatchPhase.RUSHING) result.add(player);
        });
        return result;
    }

    /**
     * A missing catch, an absent player or an invalid provider gives CANCEL_INVALID. In READY, a
     * rescue starts only for a dangerous fall: the player is airborne, vertical speed is below
     * -0.2 and fall distance is at least the minimum (speed -0.5 with fall 4 and minimum 3 gives
     * START_RESCUE, while speed -0.1 gives WAIT). Once rescuing, touching ground or rising at 0.2
     * or more gives RELEASE, and this is checked before stamina. Only HOLDING can end as
     * CANCEL_EXHAUSTED; RUSHING ignores stamina.
     */
    public CatchDecision evaluateCatch(UUID player, boolean playerPresent, boolean providerValid,
                                       boolean onGround, double verticalSpeed, double fallDistance,
                                       double minimumFallDistance, boolean hasHoldingStamina) {
        CatchState state = catches.get(player);
        if (state == null) return CatchDecision.CANCEL_INVALID;
        if (!playerPresent || !providerValid) return CatchDecision.CANCEL_INVALID;
        boolean dangerousFall = !onGround && verticalSpeed < -0.2 && fallDistance >= minimumFallDistance;
        boolean airborneRescue = !onGround && verticalSpeed < 0.2;
        if (state.phase() == CatchPhase.READY) return dangerousFall
                ? CatchDecision.START_RESCUE : CatchDecision.WAIT;
        if (!airborneRescue) return CatchDecision.RELEASE;
        if (state.phase() == CatchPhase.HOLDING && !hasHoldingStamina)
            return CatchDecision.CANCEL_EXHAUSTED;
        return CatchDecision.CONTINUE_RESCUE;
    }

    public void startSafeDescent(UUID player, long untilTick) {
        safeDescentUntil.put(player, untilTick);
    }

    public Map<UUID, Long> safeDescentSnapshot() { return new HashMap<>(safeDescentUntil); }

    /**
     * ACTIVE only while the player is present and tick is strictly before the deadline: with until
     * 100, tick 99 is ACTIVE and tick 100 is EXPIRED. The entry is not removed here, so the caller
     * must call stopSafeDescent.
     */
    public TimedDecision safeDescentDecision(UUID player, long tick, boolean playerPresent) {
        Long until = safeDescentUntil.get(player);
        if (until == null) return TimedDecision.MISSING;
        return playerPresent && tick < until ? TimedDecision.ACTIVE : TimedDecision.EXPIRED;
    }

    public boolean stopSafeDescent(UUID player) {
        return safeDescentUntil.remove(player) != null;
    }

    public void showParticlesUntil(UUID player, long untilTick) {
        particlesUntil.put(player, untilTick);
    }

    public Long particlesUntil(UUID player) { return particlesUntil.get(player); }

    /**
     * Same deadline rule as safe descent, without a presence check; expired entries also stay
     * until stopParticles runs.
     */
    public TimedDecision particleDecision(UUID player, long tick) {
        Long until = particlesUntil.get(player);
        if (until == null) return TimedDecision.MISSING;
        return tick < until ? TimedDecision.ACTIVE : TimedDecision.EXPIRED;
    }

    public boolean stopParticles(UUID player) {
        return particlesUntil.remove(player) != null;
    }

    public boolean clearPlayer(UUID player) {
        // The non-short-circuit | makes all three removals run, and the result is true if any map
        // held the player.
        return stopCatch(player) != null | stopSafeDescent(player) | stopParticles(player);
    }

    public void clear() {
        catches.clear();
        safeDescentUntil.clear();
        particlesUntil.clear();
    }

    /**
     * Keeps the assigned Pokémon and stamps the new phase with the given tick.
     */
    private void updatePhase(UUID player, CatchPhase phase, long tick) {
        CatchState state = catches.get(player);
        if (state != null) catches.put(player, new CatchState(state.pokemon(), phase, tick));
    }
}
