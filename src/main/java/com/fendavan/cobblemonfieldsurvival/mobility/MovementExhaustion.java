/*
 * Reads the exhaustion flag from persistent NBT data, copying a value stored under the legacy key
 * into the current key.
 */
package com.fendavan.cobblemonfieldsurvival.mobility;

import net.minecraft.nbt.CompoundTag;

/** Reads the movement exhaustion flag, migrating the legacy key when present. */
public final class MovementExhaustion {
    public static final String KEY = "cobblemonfieldsurvival_exhausted";
    public static final String LEGACY_KEY = "cobblebrainsurvival_exhausted";
    private MovementExhaustion() {}

    public static boolean read(CompoundTag data) {
        // Copies the legacy value only when the current key is absent, and leaves the legacy key
        // in place; with neither key, getBoolean gives false.
        if (!data.contains(KEY) && data.contains(LEGACY_KEY))
            data.putBoolean(KEY, data.getBoolean(LEGACY_KEY));
        return data.getBoolean(KEY);
    }
}
