/*
 * Stores each Pokémon's field hunger as a whole number from 0 to 100 in its persistent NBT data,
 * and keeps a client-side cache of values pushed from the server. current migrates a Pokémon the
 * first time it is read, converting its native fullness into the 0–100 scale, and repairs stored
 * values that fall outside the range. set writes a clamped value. synchronize and clientCurrent
 * serve the client from the cache and fall back to reading the NBT data. Any failure to read the
 * data gives full hunger.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;

public final class FieldHungerAccess {
    public static final int MAXIMUM = 100;
    private static final String VALUE_KEY = "cobblemonfieldsurvival_field_hunger_v2";
    /**
     * A flag set next to the value, so the one-time migration runs once per Pokémon.
     */
    private static final String INITIALIZED_KEY = VALUE_KEY + "_initialized";
    /**
     * A client cache keyed by Pokémon UUID. It is filled by synchronize and emptied by
     * clearTransientState.
     */
    private static final Map<UUID, Integer> CLIENT_VALUES = new ConcurrentHashMap<>();

    private FieldHungerAccess() {}

    public static int current(Object pokemon) {
        try {
            // Called for its check only; a failure takes the fallback below.
            CobblemonFieldAccess.uuid(pokemon);
            CompoundTag tag = persistentTag(pokemon);
            boolean initialized = tag.getBoolean(INITIALIZED_KEY);
            // Example: native fullness 30 of a maximum of 40 gives round(3000 / 40) = 75.
            // Math.max(1, ...) avoids dividing by a zero maximum.
            if (!initialized) {
                int nativeMaximum = Math.max(1, CobblemonFieldAccess.maxFullness(pokemon));
                int migrated = clamp((int) Math.round((CobblemonFieldAccess.currentFullness(pokemon) * 100.0D) / nativeMaximum));
                tag.putInt(VALUE_KEY, migrated);
                tag.putBoolean(INITIALIZED_KEY, true);
                return migrated;
            }
            int stored = tag.getInt(VALUE_KEY);
            int repaired = clamp(stored);
            // Writes back only when clamping changed the value, so a corrupted stored value is
            // repaired on read.
            if (stored != repaired) tag.putInt(VALUE_KEY, repaired);
            return repaired;
        } catch (Throwable error) {
            FailureDiagnostics.warn("field-hunger-read", "Reading Field Hunger", error);
            return MAXIMUM;
        }
    }

    /**
     * Returns the clamped value even when the write fails, so callers see what was meant to be
     * stored.
     */
    public static int set(Object pokemon, int value) {
        int clamped = clamp(value);
        try {
            CompoundTag tag = persistentTag(pokemon);
            tag.putInt(VALUE_KEY, clamped);
            tag.putBoolean(INITIALIZED_KEY, true);
        } catch (Throwable error) {
            FailureDiagnostics.warn("field-hunger-write", "Writing Field Hunger", error);
        }
        return clamped;
    }

    public static void synchronize(String uuid, int value) {
        // A malformed UUID string is silently dropped.
        try { CLIENT_VALUES.put(UUID.fromString(uuid), clamp(value)); }
        catch (Exception ignored) {}
    }

    public static void clearTransientState() { CLIENT_VALUES.clear(); }

    public static int clientCurrent(Object pokemon) {
        // getOrDefault evaluates current(pokemon) before the lookup, so the NBT data is read, and
        // possibly migrated, even when a cached value exists.
        try { return CLIENT_VALUES.getOrDefault(CobblemonFieldAccess.uuid(pokemon), current(pokemon)); }
        catch (Exception ignored) { return current(pokemon); }
    }

    /**
     * Example: a value of 75 gives 0.75.
     */
    public static double serverRatio(Object pokemon) { return current(pokemon) / (double) MAXIMUM; }
    public static double clientRatio(Object pokemon) { return clientCurrent(pokemon) / (double) MAXIMUM; }

    private static CompoundTag persistentTag(Object pokemon) throws Exception {
        Object tag = CobblemonFieldAccess.persistentData(pokemon);
        if (tag instanceof CompoundTag compoundTag) return compoundTag;
        throw new IllegalStateException("Unexpected Pokemon persistent-data type: " + (tag == null ? "null" : tag.getClass().getName()));
    }

    private static int clamp(int value) { return Math.max(0, Math.min(MAXIMUM, value)); }
}
