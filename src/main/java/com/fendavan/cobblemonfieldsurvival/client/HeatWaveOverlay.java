/*
 * Draws a faint orange full-screen tint and a centred title each GUI frame while the client's zone
 * lookup reports the player's block column inside a HEAT_WAVE zone of the current dimension.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Warm screen tint and a label while the player stands inside a heat-wave zone. */
public final class HeatWaveOverlay {
    private HeatWaveOverlay() {}

    public static void render(RenderGuiEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui || minecraft.player == null || minecraft.level == null) return;
        final String dimension = minecraft.level.dimension().location().toString();
        final BlockPos pos = minecraft.player.blockPosition();
        if (!ClientLocalWeatherZones.inside("HEAT_WAVE", dimension, pos.getX(), pos.getZ())) return;
        final GuiGraphics graphics = event.getGuiGraphics();
        // This is an ARGB colour with alpha 0x20, so the tint stays light over the whole GUI.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0x20FF7A1A);
        final String label = "Heat Wave";
        // The label is centred horizontally: at a GUI width of 320 and a label width of 50 it
        // starts at x 135, six pixels down, with a shadow.
        graphics.drawString(minecraft.font, label, (graphics.guiWidth() - minecraft.font.width(label)) / 2, 6, 0xFFFFB347, true);
    }
}
