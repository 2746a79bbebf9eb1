/*
 * Tracks, per player UUID, which Pokémon supplies each kind of temperature support: manual warming
 * and drying with no end tick, water and shade with an end tick and a provider, and icy wind with
 * only an end tick. startWarm clears drying and shade, startDry clears warming and water,
 * activateWater and activateShade each clear warming, drying and the other timed effect, and
 * activateIcyWind clears all of these. finishPass commits the providers that delivered support in
 * a pass and returns players whose earlier modification has lapsed. Drying progress is carried
 * between calls as a fractional remainder per player.
 */
package com.fendavan.cobblemonfieldsurvival.temperature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Per-player temperature support state. */
public final class TemperatureSupportService {
    /**
     * waterState returns only ACTIVE, EXPIRED or INVALID; EXHAUSTED comes only from shadeState.
     */
    public enum ProviderState { ACTIVE, EXPIRED, INVALID, EXHAUSTED }

    // Manual and timed Pokémon support requests.
    private final Map<UUID, UUID> manualWarm = new HashMap<>();
    private final Map<UUID, UUID> manualDry = new HashMap<>();
    private final Map<UUID, Long> waterUntil = new HashMap<>();
    private final Map<UUID, Long> icyWindUntil = new HashMap<>();
    /**
     * shadeState treats a missing entry or Long.MAX_VALUE here as having no end.
     */
    private final Map<UUID, Long> shadeUntil = new HashMap<>();
    private final Map<UUID, UUID> waterProvider = new HashMap<>();
    private final Map<UUID, UUID> shadeProvider = new HashMap<>();
    /**
     * Players modified as of the last finishPass or by activateWater and activateShade since;
     * finishPass compares the next pass against this set.
     */
    private final Set<UUID> temperatureModified = new HashSet<>();

    // Provider ownership from the previous support pass.
    private final Map<UUID, UUID> activeWarm = new HashMap<>();
    /**
     * Like activeWarm, holds only the providers committed by the last finishPass, which may differ
     * from the requested providers in manualDry.
     */
    private final Map<UUID, UUID> activeDry = new HashMap<>();

    /**
     * Fractional drying progress left over by accumulateDrying; removed whenever drying stops or
     * is replaced, so a new drying starts from zero.
     */
    private final Map<UUID, Double> dryingRemainder = new HashMap<>();

    public UUID warmProvider(UUID player) {
        return manualWarm.get(player);
    }

    public UUID dryProvider(UUID player) {
        return manualDry.get(player);
    }

    public UUID waterProvider(UUID player) {
        return waterProvider.get(player);
    }

    public UUID shadeProvider(UUID player) {
        return shadeProvider.get(player);
    }

    public void startWarm(UUID player, UUID pokemon) {
        // Warming replaces any shade cooling.
        stopWarmDryShade(player);
        // Water support is left running here.
        manualWarm.put(player, pokemon);
    }

    public void startDry(UUID player, UUID pokemon) {
        // Drying replaces any water cooling.
        stopWarmDryWater(player);
        manualDry.put(player, pokemon);
    }

    /**
     * Leaves activeWarm as it is, so the previous pass's owner stays until finishPass or
     * clearActiveWarm.
     */
    public UUID stopWarm(UUID player) {
        return manualWarm.remove(player);
    }

    public UUID stopDry(UUID player) {
        dryingRemainder.remove(player);
        return manualDry.remove(player);
    }

    public boolean hasWarm(UUID player) {
        return manualWarm.containsKey(player);
    }

    public boolean hasDry(UUID player) {
        return manualDry.containsKey(player);
    }

    /**
     * Stays true after the end tick passes, since nothing here removes expired entries; waterState
     * decides expiry.
     */
    public boolean hasWater(UUID player) {
        return waterUntil.containsKey(player);
    }

    public boolean hasShade(UUID player) {
        return shadeUntil.containsKey(player);
    }

    public boolean hasShadeProviders() {
        return !shadeProvider.isEmpty();
    }

    /**
     * Asks about all players, not one.
     */
    public boolean hasIcyWind() {
        return !icyWindUntil.isEmpty();
    }

    public Map<UUID, UUID> warmSnapshot() {
        return new HashMap<>(manualWarm);
    }

    public Map<UUID, UUID> drySnapshot() {
        return new HashMap<>(manualDry);
    }

    public Map<UUID, UUID> shadeProviderSnapshot() {
        return new HashMap<>(shadeProvider);
    }

    public UUID activeWarmProvider(UUID player) {
        return activeWarm.get(player);
    }

    public UUID activeDryProvider(UUID player) {
        return activeDry.get(player);
    }

    public Map<UUID, UUID> activeWarmSnapshot() {
        return new HashMap<>(activeWarm);
    }

    public Map<UUID, UUID> activeDrySnapshot() {
        return new HashMap<>(activeDry);
    }

    public void clearActiveWarm(UUID player) {
        activeWarm.remove(player);
    }

    public void clearActiveDry(UUID player) {
        activeDry.remove(player);
    }

    public void clearTemperatureModified(UUID player) {
        temperatureModified.remove(player);
    }

    public void clearDryingRemainder(UUID player) {
        dryingRemainder.remove(player);
    }

    /** Adds drying progress; yields whole wetness while preserving fractional progress. */
    public int accumulateDrying(UUID player, double wetness) {
        // E.g. a remainder of 0.7 plus 0.5 gives total 1.2, returns 1 and keeps 0.2; the 1.0E-9
        // nudge lets a total like 0.9999999999 count as 1, leaving a tiny negative remainder.
        double total = dryingRemainder.getOrDefault(player, 0.0) + wetness;
        int whole = (int) Math.floor(total + 1.0E-9);
        dryingRemainder.put(player, total - whole);
        return whole;
    }

    public Map<UUID, Long> waterSnapshot() {
        return new HashMap<>(waterUntil);
    }

    public Map<UUID, Long> shadeSnapshot() {
        return new HashMap<>(shadeUntil);
    }

    public ProviderState waterState(UUID player, long tick, boolean playerPresent) {
        Long until = waterUntil.get(player);
        // An absent player is INVALID even with a live timer; a missing entry counts as EXPIRED,
        // and the end tick is exclusive.
        if (!playerPresent) return ProviderState.INVALID;
        return until != null && tick < until ? ProviderState.ACTIVE : ProviderState.EXPIRED;
    }

    public ProviderState shadeState(UUID player, long tick, boolean playerPresent,
                                    boolean providerValid, double stamina, boolean staminaEnabled) {
        Long until = shadeUntil.get(player);
        if (!playerPresent || !providerValid) return ProviderState.INVALID;
        // While unexpired, stamina at or below 0.0001 gives EXHAUSTED only when stamina is
        // enabled; once expired, stamina no longer matters.
        if (until == null || until == Long.MAX_VALUE || tick < until) {
            return staminaEnabled && stamina <= 0.0001 ? ProviderState.EXHAUSTED : ProviderState.ACTIVE;
        }
        return ProviderState.EXPIRED;
    }

    public UUID stopWater(UUID player) {
        waterUntil.remove(player);
        return waterProvider.remove(player);
    }

    public UUID stopShade(UUID player) {
        shadeUntil.remove(player);
        return shadeProvider.remove(player);
    }

    public Set<UUID> takeExpiredIcyWind(long tick) {
        Set<UUID> expired = new HashSet<>();
        // Iterates a copy so entries can be removed inside the loop; each expired player is
        // returned once because its entry is removed.
        for (Map.Entry<UUID, Long> entry : new HashMap<>(icyWindUntil).entrySet()) {
            if (tick >= entry.getValue()) {
                icyWindUntil.remove(entry.getKey());
                expired.add(entry.getKey());
            }
        }
        return expired;
    }

    /**
     * Commit successful owners and clear players who no longer need context belonging to them.
     *
     * @param modifiedThisPass players that currently have a non-neutral support output
     * @return players whose temperature must be explicitly reset (previous modified minus current)
     */
    public Set<UUID> finishPass(Set<UUID> modifiedThisPass, Map<UUID, UUID> warmThisPass,
                                Map<UUID, UUID> dryThisPass) {
        // E.g. previous {A, B} and this pass {B, C} return {A} and leave the set as {B, C}; a
        // player added by activateWater since the last pass but missing from this pass is also
        // returned.
        Set<UUID> reset = new HashSet<>(temperatureModified);
        reset.removeAll(modifiedThisPass);

        // retainAll followed by putAll leaves activeWarm equal to warmThisPass.
        activeWarm.keySet().retainAll(warmThisPass.keySet());
        activeWarm.putAll(warmThisPass);
        activeDry.keySet().retainAll(dryThisPass.keySet());
        activeDry.putAll(dryThisPass);

        temperatureModified.clear();
        temperatureModified.addAll(modifiedThisPass);
        return reset;
    }

    /** Replace conflicting effects. The caller still owns the visuals. */
    public void activateWater(UUID player, UUID pokemon, long untilTick) {
        stopWarmDryShade(player);
        waterProvider.put(player, pokemon);
        waterUntil.put(player, untilTick);
        // Marking now means that if the next pass does not report this player, finishPass still
        // returns them for a reset.
        temperatureModified.add(player);
    }

    public void activateShade(UUID player, UUID pokemon, long untilTick) {
        stopWarmDryWater(player);
        shadeProvider.put(player, pokemon);
        shadeUntil.put(player, untilTick);
        temperatureModified.add(player);
    }

    public void activateIcyWind(UUID player, long untilTick) {
        // This clears water as well as warm, dry and shade. Icy wind is tracked only by its own
        // timer, through takeExpiredIcyWind, so finishPass must not reset its modifier either.
        stopWarmDryShade(player);
        waterProvider.remove(player);
        waterUntil.remove(player);
        temperatureModified.remove(player);
        icyWindUntil.put(player, untilTick);
    }

    public boolean clearPlayer(UUID player) {
        // Returns true if any map or set held something for the player.
        boolean changed = manualWarm.remove(player) != null;
        changed |= manualDry.remove(player) != null;
        changed |= waterUntil.remove(player) != null;
        changed |= waterProvider.remove(player) != null;
        changed |= icyWindUntil.remove(player) != null;
        changed |= shadeUntil.remove(player) != null;
        changed |= shadeProvider.remove(player) != null;
        changed |= activeWarm.remove(player) != null;
        changed |= activeDry.remove(player) != null;
        changed |= dryingRemainder.remove(player) != null;
        changed |= temperatureModified.remove(player);
        return changed;
    }

    /**
     * Leaves temperatureModified and icy wind untouched, so finishPass can still report the player
     * for a reset.
     */
    private void stopWarmDryShade(UUID player) {
        manualWarm.remove(player);
        manualDry.remove(player);
        activeWarm.remove(player);
        activeDry.remove(player);
        dryingRemainder.remove(player);
        shadeUntil.remove(player);
        shadeProvider.remove(player);
    }

    /**
     * Mirrors stopWarmDryShade but ends water instead of shade.
     */
    private void stopWarmDryWater(UUID player) {
        manualWarm.remove(player);
        manualDry.remove(player);
        activeWarm.remove(player);
        activeDry.remove(player);
        dryingRemainder.remove(player);
        waterUntil.remove(player);
        waterProvider.remove(player);
    }

    /**
     * Unlike clearPlayer, reports nothing about what was removed.
     */
    public void clear() {
        manualWarm.clear(); manualDry.clear(); waterUntil.clear(); waterProvider.clear();
        icyWindUntil.clear(); shadeUntil.clear(); shadeProvider.clear(); temperatureModified.clear();
        activeWarm.clear(); activeDry.clear(); dryingRemainder.clear();
    }
}
