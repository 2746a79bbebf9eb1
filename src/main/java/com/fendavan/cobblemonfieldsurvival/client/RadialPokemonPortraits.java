/*
 * Holds the FielDex portraits shown on wheel slots and which slots hide their base icon. Lookups
 * go by orientation first and by texture second. put stores a portrait and hides that slot's base
 * icon, while suppress hides the icon without storing a portrait. Every method synchronizes on the
 * class, and clear resets all three collections together.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.cobblemon.mod.common.client.gui.interact.wheel.Orientation;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Client-only active FielDex portraits for the wheel slots, keyed by
 * orientation and, as a fallback, by texture.
 */
public final class RadialPokemonPortraits {
    private static final Map<Orientation, FielDexPortrait> ACTIVE = new EnumMap<>(Orientation.class);
    private static final Map<ResourceLocation, FielDexPortrait> TEXTURE_ACTIVE = new HashMap<>();
    /**
     * Orientations whose base icon is hidden; this can include slots with no portrait.
     */
    private static final EnumSet<Orientation> SUPPRESSED = EnumSet.noneOf(Orientation.class);

    private RadialPokemonPortraits() {
    }

    public static synchronized void clear() {
        ACTIVE.clear();
        TEXTURE_ACTIVE.clear();
        SUPPRESSED.clear();
    }

    /**
     * Null arguments are ignored rather than stored.
     */
    public static synchronized void put(Orientation orientation, FielDexPortrait portrait) {
        if (orientation == null || portrait == null) return;
        ACTIVE.put(orientation, portrait);
        SUPPRESSED.add(orientation);
    }

    public static synchronized void suppress(Orientation orientation) {
        if (orientation != null) SUPPRESSED.add(orientation);
    }

    /** Registers a portrait under its texture for lookups without an orientation. */
    public static synchronized void putTexture(FielDexPortrait portrait) {
        if (portrait == null) return;
        TEXTURE_ACTIVE.put(portrait.texture(), portrait);
    }

    public static synchronized boolean suppressesBaseIcon(Orientation orientation) {
        return orientation != null && SUPPRESSED.contains(orientation);
    }

    public static synchronized boolean suppressesBaseIcon(Orientation orientation,
            ResourceLocation texture) {
        // A registered texture also hides the base icon, even when its orientation is not
        // suppressed.
        return suppressesBaseIcon(orientation)
                || (texture != null && TEXTURE_ACTIVE.containsKey(texture));
    }

    public static synchronized FielDexPortrait get(Orientation orientation) {
        return ACTIVE.get(orientation);
    }

    public static synchronized FielDexPortrait get(Orientation orientation,
            ResourceLocation texture) {
        FielDexPortrait portrait = get(orientation);
        // An orientation match wins; the texture map is consulted only when there is none and a
        // texture is given.
        return portrait != null ? portrait : texture != null ? TEXTURE_ACTIVE.get(texture) : null;
    }
}
