/*
 * Keeps each Pokémon's stamina, exhaustion markers and overdose marker in its persistent data tag,
 * reaching the tag's getters and setters through reflection. Most readers first run migrateLegacy
 * so values stored under the older key names are copied across. current then clamps the stored
 * value into zero to maximum, or seeds a missing value at full. The maximum scales the configured
 * base stamina by level, evolution stage and rarity, and is cached per Pokémon UUID until level or
 * species changes or the configuration reloads. Writes pass through StaminaTransitionRules, which
 * decides whether a drop newly exhausts the Pokémon, and the consume methods read and clear
 * pending markers.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.BridgeConfig;
import com.fendavan.cobblemonfieldsurvival.ProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stamina ledger for a Pokémon, stored in its persistent data. The value stays
 * between zero and a maximum derived from level, evolution stage and rarity.
 */
public final class PokemonStaminaAccess {

    /**
     * Tag key for the stamina value itself; the other public keys hold boolean markers written by
     * setInternal, overdose and clearExhausted.
     */
    public static final String NBT_KEY = "cobblemonfieldsurvival_stamina";
    public static final String EXHAUSTED_KEY = "cobblemonfieldsurvival_exhausted";
    public static final String EXHAUSTION_PENALTY_KEY = "cobblemonfieldsurvival_exhaustion_penalty_pending";
    public static final String OVERDOSED_KEY = "cobblemonfieldsurvival_overdosed";
    public static final String ACTION_EXHAUSTION_KEY = "cobblemonfieldsurvival_action_exhaustion_pending";
    /**
     * Older key names, which migrateLegacy copies into the current keys but never deletes; the
     * action-exhaustion marker has no older counterpart.
     */
    private static final String LEGACY_STAMINA_KEY = "cobblebrainsurvival_stamina";
    private static final String LEGACY_EXHAUSTED_KEY = "cobblebrainsurvival_exhausted";
    private static final String LEGACY_EXHAUSTION_PENALTY_KEY = "cobblebrainsurvival_exhaustion_penalty_pending";
    private static final String LEGACY_OVERDOSED_KEY = "cobblebrainsurvival_overdosed";

    /**
     * Both configs are volatile so reloadConfig can swap them while other threads read;
     * calculateMaximum copies the progression config into a local so one calculation uses a single
     * snapshot of its multipliers.
     */
    private static volatile BridgeConfig bridgeConfig = BridgeConfig.load();
    private static volatile ProgressionConfig legacyProgression = ProgressionConfig.load();
    /**
     * A concurrent map lets lookups and puts run without locking; an entry is reused only while
     * its level and species still match the Pokémon.
     */
    private static final Map<java.util.UUID, MaxStaminaEntry> MAXIMUM_CACHE = new ConcurrentHashMap<>();

    private PokemonStaminaAccess() {
    }

    /**
     * The cache is emptied along with the reload because cached maxima were derived from the old
     * multipliers.
     */
    public static void reloadConfig() {
        bridgeConfig = BridgeConfig.load();
        legacyProgression = ProgressionConfig.load();
        MAXIMUM_CACHE.clear();
    }

    /** Clears the cached stamina maxima. */
    public static void clearTransientState() {
        MAXIMUM_CACHE.clear();
    }

    /**
     * Returns stored stamina clamped to the current maximum, writing it back if it was out of
     * range or not finite; a Pokémon with no stored value is set to full, and any reflection
     * failure also reports the maximum instead of throwing.
     */
    public static double current(Object pokemon) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            migrateLegacy(tag);
            Method getDouble = tag.getClass().getMethod("getDouble", String.class);
            // The value is read before the presence check, and a missing key is detected next, so
            // this read is then not used.
            double stored = ((Number) getDouble.invoke(tag, NBT_KEY)).doubleValue();
            if (!contains(tag, NBT_KEY)) {
                double maximum = maximum(pokemon);
                set(pokemon, maximum);
                return maximum;
            }
            // Example: a stored 120 with a maximum now 100 after a config change becomes 100 and
            // is saved; NaN becomes 0.
            double repaired = finiteClamp(stored, 0.0, maximum(pokemon));
            if (Double.compare(stored, repaired) != 0) {
                tag.getClass().getMethod("putDouble", String.class, double.class).invoke(tag, NBT_KEY, repaired);
            }
            return repaired;
        } catch (Throwable ignored) {
            return maximum(pokemon);
        }
    }

    /**
     * Level is clamped to 1..100 first, so a level of 0 shares the entry for 1 and 150 the entry
     * for 100; on any failure the configured base stamina, at least 1, is returned.
     */
    public static double maximum(Object pokemon) {
        try {
        java.util.UUID uuid = CobblemonFieldAccess.uuid(pokemon);
        int level = Math.max(1, Math.min(100, CobblemonFieldAccess.level(pokemon)));
        String species = CobblemonFieldAccess.speciesId(pokemon);
        MaxStaminaEntry cached = MAXIMUM_CACHE.get(uuid);
        // A level-up or species change misses the cache and recomputes the maximum.
        if (cached != null && cached.level == level && cached.speciesId.equals(species)) {
            return cached.maximum;
        }
        double calculated = calculateMaximum(pokemon, level);
        MAXIMUM_CACHE.put(uuid, new MaxStaminaEntry(level, species, calculated));
        return calculated;
        } catch (Throwable ignored) {
            return Math.max(1.0D, bridgeConfig.maxStamina());
        }
    }

    /**
     * Multiplies the configured base stamina by level, evolution and rarity factors, never
     * returning below 1.
     */
    private static double calculateMaximum(Object pokemon, int level) {
        try {
        ProgressionConfig p = legacyProgression;
        // Level 1 maps to 0 and level 100 to 1, so staminaLevel runs linearly from the minimum to
        // the maximum multiplier; level 50 gives 49/99, about 0.495.
        double levelProgress = (level - 1) / 99.0D;
        double staminaLevel = p.staminaLevelMinimumMultiplier()
            + (p.staminaLevelMaximumMultiplier() - p.staminaLevelMinimumMultiplier()) * levelProgress;
        int depth = CobblemonFieldAccess.evolutionDepth(pokemon);
        int stages = CobblemonFieldAccess.familyStageCount(pokemon);
        // Single-stage families use the single multiplier; otherwise depth 1 is base, a depth
        // below the stage count is middle and the last stage is final, so in a three-stage family
        // depths 1, 2 and 3 give base, middle and final.
        double evolutionMultiplier = stages <= 1
            ? p.evolutionSingleMultiplier()
            : depth <= 1
                ? p.evolutionBaseMultiplier()
                : depth < stages
                    ? p.evolutionMiddleMultiplier()
                    : p.evolutionFinalMultiplier();
        // The switch expression must cover every rarity tier, so a new tier needs a case here
        // before it compiles.
        double rarityMultiplier = switch (SpeciesRarity.tier(pokemon)) {
            case LEGENDARY -> p.legendaryMultiplier();
            case ULTRA_RARE -> p.ultraRareMultiplier();
            case RARE -> p.rareMultiplier();
            case UNCOMMON -> p.uncommonMultiplier();
            case COMMON -> p.commonMultiplier();
        };
        // Each strength scales how far its multiplier departs from 1: a rarity multiplier of 1.4
        // at strength 0.5 contributes 1.2, and strength 0 removes that factor.
        double staminaMultiplier = staminaLevel
            * (1.0D + (evolutionMultiplier - 1.0D) * p.staminaEvolutionStrength())
            * (1.0D + (rarityMultiplier - 1.0D) * p.staminaRarityStrength());
        return Math.max(1.0D, bridgeConfig.maxStamina() * staminaMultiplier);
        } catch (Throwable ignored) {
            return Math.max(1.0D, bridgeConfig.maxStamina());
        }
    }

    /**
     * Fraction of maximum kept in 0..1; a non-positive maximum reports full.
     */
    public static double ratio(Object pokemon) {
        double maximum = maximum(pokemon);
        return maximum <= 0.0D ? 1.0D : clamp(current(pokemon) / maximum, 0.0D, 1.0D);
    }

    /**
     * Non-positive amounts are ignored, so a negative amount can't restore stamina; the result is
     * floored at zero and goes through the non-action write path.
     */
    public static void consume(Object pokemon, double amount) {
        if (amount <= 0.0D) {
            return;
        }
        set(pokemon, Math.max(0.0D, current(pokemon) - amount));
    }

    public static void set(Object pokemon, double value) {
        setInternal(pokemon, value, false);
    }

    /**
     * Sets stamina as the result of an action, so a resulting exhaustion is
     * marked as action-caused. {@link #set(Object, double)} does not mark it.
     */
    public static void setFromAction(Object pokemon, double value) {
        setInternal(pokemon, value, true);
    }

    private static void setInternal(Object pokemon, double value, boolean actionCaused) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            // With nothing stored the previous value is taken as the maximum, so a first write is
            // judged as a drop from full.
            double oldValue = contains(tag, NBT_KEY)
                ? ((Number) tag.getClass().getMethod("getDouble", String.class).invoke(tag, NBT_KEY)).doubleValue()
                : maximum(pokemon);
            // StaminaTransitionRules supplies the value actually stored and whether this write
            // crosses into exhaustion.
            StaminaTransitionRules.Transition transition = StaminaTransitionRules.transition(
                oldValue,
                value,
                maximum(pokemon),
                actionCaused
            );
            Method putDouble = tag.getClass().getMethod("putDouble", String.class, double.class);
            putDouble.invoke(tag, NBT_KEY, transition.value());
            // Falling below 60% of maximum ends the rested state; the divisor is at least 1.
            if (transition.value() / Math.max(1.0D, maximum(pokemon)) < 0.60D) {
                RestedStateAccess.clear(pokemon);
            }
            // This path only sets markers, never clears them, so regaining stamina here leaves an
            // existing exhaustion in place; clearExhausted resets them.
            if (transition.newlyExhausted()) {
                putBoolean(tag, EXHAUSTED_KEY, true);
                putBoolean(tag, EXHAUSTION_PENALTY_KEY, transition.queuePenalty());
                putBoolean(tag, ACTION_EXHAUSTION_KEY, transition.actionCaused());
            }
        } catch (Throwable error) {
            // Failures are logged rather than thrown, leaving the previously stored value.
            FailureDiagnostics.warn("stamina-write", "Persisting Pokémon stamina", error);
        }
    }

    public static boolean exhausted(Object pokemon) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            migrateLegacy(tag);
            return getBoolean(tag, EXHAUSTED_KEY);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Consumes a pending exhaustion penalty; returns true only the first time.
     */
    public static boolean consumeExhaustionPenalty(Object pokemon) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            migrateLegacy(tag);
            // The action marker is left as is; consumePendingExhaustionPenalty reads the two
            // together.
            if (!getBoolean(tag, EXHAUSTION_PENALTY_KEY)) {
                return false;
            }
            putBoolean(tag, EXHAUSTION_PENALTY_KEY, false);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * Consumes the action exhaustion marker without touching the pending exhaustion penalty.
     */
    public static boolean consumeActionExhaustionPenalty(Object pokemon) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            // Reads and clears the action marker in one step, returning false if it was not set.
            boolean pending = getBoolean(tag, ACTION_EXHAUSTION_KEY);
            putBoolean(tag, ACTION_EXHAUSTION_KEY, false);
            return pending;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Reports the pending penalty and whether an action caused it, then clears both markers. */
    public static PendingExhaustionPenalty consumePendingExhaustionPenalty(Object pokemon) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            migrateLegacy(tag);
            boolean pending = getBoolean(tag, EXHAUSTION_PENALTY_KEY);
            // An action cause is reported only alongside a pending penalty, so a stray action
            // marker alone yields false, false.
            boolean actionCaused = pending && getBoolean(tag, ACTION_EXHAUSTION_KEY);
            // Both markers are cleared even when nothing was pending, so a leftover action marker
            // can't attach to a later penalty.
            putBoolean(tag, EXHAUSTION_PENALTY_KEY, false);
            putBoolean(tag, ACTION_EXHAUSTION_KEY, false);
            return new PendingExhaustionPenalty(pending, actionCaused);
        } catch (Throwable ignored) {
            return new PendingExhaustionPenalty(false, false);
        }
    }

    public record PendingExhaustionPenalty(boolean pending, boolean actionCaused) {
    }

    /**
     * Resets all four markers but leaves the stamina value untouched.
     */
    public static void clearExhausted(Object pokemon) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            putBoolean(tag, EXHAUSTED_KEY, false);
            putBoolean(tag, EXHAUSTION_PENALTY_KEY, false);
            putBoolean(tag, OVERDOSED_KEY, false);
            putBoolean(tag, ACTION_EXHAUSTION_KEY, false);
        } catch (Throwable error) {
            FailureDiagnostics.warn("stamina-clear-exhausted", "Clearing Pokémon exhaustion", error);
        }
    }

    /**
     * Drains stamina through set first, then overwrites whatever markers that transition queued,
     * so this order matters: the Pokémon ends exhausted and overdosed with no ordinary or action
     * penalty pending.
     */
    public static void overdose(Object pokemon) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            set(pokemon, 0.0D);
            putBoolean(tag, EXHAUSTED_KEY, true);
            // An overdose replaces any ordinary pending exhaustion penalty.
            putBoolean(tag, EXHAUSTION_PENALTY_KEY, false);
            putBoolean(tag, OVERDOSED_KEY, true);
            putBoolean(tag, ACTION_EXHAUSTION_KEY, false);
        } catch (Throwable error) {
            FailureDiagnostics.warn("stamina-overdose", "Persisting Pokémon overdose", error);
        }
    }

    public static boolean overdosed(Object pokemon) {
        try {
            Object tag = CobblemonFieldAccess.persistentData(pokemon);
            migrateLegacy(tag);
            return getBoolean(tag, OVERDOSED_KEY);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean getBoolean(Object tag, String key) throws Exception {
        // A null or non-Boolean result counts as false.
        return Boolean.TRUE.equals(tag.getClass().getMethod("getBoolean", String.class).invoke(tag, key));
    }

    private static void putBoolean(Object tag, String key, boolean value) throws Exception {
        tag.getClass().getMethod("putBoolean", String.class, boolean.class).invoke(tag, key, value);
    }

    /**
     * Each legacy value is copied only when the current key is absent, so newer data is never
     * overwritten and repeated calls change nothing.
     */
    public static void migrateLegacy(Object tag) {
        try {
            if (!contains(tag, NBT_KEY) && contains(tag, LEGACY_STAMINA_KEY)) {
                double value = ((Number) tag.getClass().getMethod("getDouble", String.class).invoke(tag, LEGACY_STAMINA_KEY)).doubleValue();
                // A non-finite legacy stamina is stored as 0 rather than copied.
                if (!Double.isFinite(value)) {
                    value = 0.0D;
                }
                tag.getClass().getMethod("putDouble", String.class, double.class).invoke(tag, NBT_KEY, value);
            }
            migrateBoolean(tag, EXHAUSTED_KEY, LEGACY_EXHAUSTED_KEY);
            migrateBoolean(tag, EXHAUSTION_PENALTY_KEY, LEGACY_EXHAUSTION_PENALTY_KEY);
            migrateBoolean(tag, OVERDOSED_KEY, LEGACY_OVERDOSED_KEY);
        } catch (Throwable error) {
            FailureDiagnostics.warn("stamina-legacy-migration", "Migrating legacy Pokémon stamina", error);
        }
    }

    private static void migrateBoolean(Object tag, String current, String legacy) throws Exception {
        if (!contains(tag, current) && contains(tag, legacy)) {
            putBoolean(tag, current, getBoolean(tag, legacy));
        }
    }

    /**
     * Tries the one-argument contains, then the two-argument form; if neither works the key counts
     * as absent.
     */
    private static boolean contains(Object tag, String key) {
        try {
            Method method = tag.getClass().getMethod("contains", String.class);
            return Boolean.TRUE.equals(method.invoke(tag, key));
        } catch (Throwable ignored) {
            try {
                Method method = tag.getClass().getMethod("contains", String.class, int.class);
                // 99 is the "any numeric" tag type
                return Boolean.TRUE.equals(method.invoke(tag, key, 99));
            } catch (Throwable ignoredAgain) {
                return false;
            }
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Non-finite values collapse to the lower bound, so NaN or infinity becomes 0 in current.
     */
    private static double finiteClamp(double value, double min, double max) {
        return Double.isFinite(value) ? clamp(value, min, max) : min;
    }

    /**
     * Cache entry holding the maximum with the clamped level and species it was computed for.
     */
    private record MaxStaminaEntry(int level, String speciesId, double maximum) {
    }
}
