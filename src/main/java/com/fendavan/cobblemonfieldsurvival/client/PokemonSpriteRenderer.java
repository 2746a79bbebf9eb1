/*
 * Draws a FielDex portrait into a slot. It pads the slot, fits the portrait's aspect ratio with
 * PokemonSpriteFit, and blits the whole texture scaled into that rectangle. Before drawing, each
 * texture is switched to nearest-neighbour filtering once, tracked in a shared set.
 * clearTextureState empties that set, so the next draw applies the filter again.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Renders portraits without stretching their aspect ratio. */
public final class PokemonSpriteRenderer {
    private static final Set<ResourceLocation> NEAREST = new HashSet<>();

    private PokemonSpriteRenderer() {
    }

    public static void drawFit(GuiGraphics g, FielDexPortrait portrait,
            int slotX, int slotY, int slotWidth, int slotHeight, int padding) {
        if (g == null || portrait == null) return;

        // Clamp padding so the fitted sprite always keeps a positive box inside the slot.
        int safePadding = Math.max(0, Math.min(padding,
                Math.max(0, Math.min(slotWidth, slotHeight) / 2 - 1)));
        // A 20×16 slot with padding 10 clamps the padding to 7, leaving a 6×2 inner box.
        int innerX = slotX + safePadding;
        int innerY = slotY + safePadding;
        int innerWidth = slotWidth - safePadding * 2;
        int innerHeight = slotHeight - safePadding * 2;
        PokemonSpriteFit.Rect fit = PokemonSpriteFit.fit(portrait.width(), portrait.height(),
                innerX, innerY, innerWidth, innerHeight);
        forceNearest(portrait.texture());
        // The source region is the full texture, so the whole portrait scales into the fitted
        // rectangle.
        g.blit(portrait.texture(), fit.x(), fit.y(), fit.width(), fit.height(),
                0.0F, 0.0F, portrait.width(), portrait.height(),
                portrait.width(), portrait.height());
    }

    static void clearTextureState() {
        synchronized (NEAREST) {
            NEAREST.clear();
        }
    }

    private static void forceNearest(ResourceLocation texture) {
        synchronized (NEAREST) {
            if (NEAREST.contains(texture)) return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return;
        // setFilter(false, false) turns off blur and mipmapping, keeping pixel-art edges sharp.
        minecraft.getTextureManager().getTexture(texture).setFilter(false, false);

        synchronized (NEAREST) {
            NEAREST.add(texture);
        }
    }
}
