/*
 * Draws per-name panes above the hotbar, each a stamina bar with either a status heading or a
 * two-line feed result. show and showStamina record entries in two insertion-ordered maps under a
 * trimmed, lower-cased name key, each with a wall-clock deadline. render drops expired entries,
 * then walks the status keys from last to first, stacking panes upward. A feed is drawn only for a
 * key that also has a status, and show writes both with the same deadline.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Feed-result toast plus universal stamina progress for active Pokémon. */
public final class FeedFeedbackOverlay {
    private static final Map<String, Status> STATUSES = new LinkedHashMap<>();
    private static final Map<String, Feed> FEEDS = new LinkedHashMap<>();

    private FeedFeedbackOverlay() {}

    public static void clear() { STATUSES.clear(); FEEDS.clear(); }

    public static void show(String pokemon, String line1, String line2, double stamina, double maximum, int durationTicks) {
        // Durations are ticks at 50 ms each, at least one; 40 ticks shows for 2 seconds.
        final long until = System.currentTimeMillis() + Math.max(1, durationTicks) * 50L;
        final String key = key(pokemon);
        FEEDS.put(key, new Feed(line1, line2, stamina, maximum, until));
        // Reuse the same pane after feedback instead of momentarily showing two progress bars.
        STATUSES.put(key, new Status(pokemon, "Eat", stamina, maximum, until));
    }

    public static void showStamina(String pokemon, String state, double current, double max, int durationTicks) {
        // Blank or null names share one fallback pane, and a null state reads as Working.
        final String safePokemon = pokemon == null || pokemon.isBlank() ? "Pokémon" : pokemon;
        STATUSES.put(key(safePokemon), new Status(safePokemon, state == null ? "Working" : state,
                current, max, System.currentTimeMillis() + Math.max(1, durationTicks) * 50L));
    }

    public static void render(RenderGuiEvent.Post event) {
        final long now = System.currentTimeMillis();
        STATUSES.entrySet().removeIf(entry -> entry.getValue().until <= now);
        FEEDS.entrySet().removeIf(entry -> entry.getValue().until <= now);
        if (STATUSES.isEmpty() && FEEDS.isEmpty()) return;
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui || minecraft.player == null) return;

        final GuiGraphics graphics = event.getGuiGraphics();
        final var font = minecraft.font;
        final int center = graphics.guiWidth() / 2;
        int y = graphics.guiHeight() - 58;
        // Newest active Pokémon stays nearest the hotbar; older panes grow upward.
        Object[] keys = STATUSES.keySet().toArray();
        for (int index = keys.length - 1; index >= 0; index--) {
            String key = (String) keys[index];
            Status status = STATUSES.get(key);
            Feed feed = FEEDS.get(key);
            // Panes start 58 px above the bottom; a status-only pane takes 27 px and a feed pane
            // 48 px, and y moves up by that much before drawing.
            int height = feed == null ? 27 : 48;
            y -= height;
            if (feed != null) {
                drawLine(graphics, font, feed.first, center, y, 0xFFFFFFFF);
                drawLine(graphics, font, feed.second, center, y + 11, 0xFFE8D58A);
                drawStaminaBar(graphics, font, center, y + 25, feed.stamina, feed.maximum);
            } else {
                final String heading = status.state.isBlank() ? status.pokemon : status.pokemon + " • " + status.state;
                drawLine(graphics, font, heading, center, y, 0xFFFFFFFF);
                drawStaminaBar(graphics, font, center, y + 13, status.stamina, status.maximum);
            }
        }
    }

    private static void drawStaminaBar(GuiGraphics graphics, net.minecraft.client.gui.Font font, int center, int y, double stamina, double maximum) {
        final int width = 124;
        final int height = 9;
        final int left = center - width / 2;
        // Clamping the maximum to at least 1 avoids dividing by zero, and the ratio stays within
        // 0..1; e.g. 30 of 120 gives 0.25, which fills 30 of the 120 inner pixels in the middle
        // color, between the 0.20 and 0.50 thresholds.
        final double safeMaximum = Math.max(1D, maximum);
        final double ratio = Math.max(0D, Math.min(1D, stamina / safeMaximum));
        final int fill = (int) Math.round((width - 4) * ratio);
        final int color = ratio > 0.50D ? 0xFF5ACB63 : ratio > 0.20D ? 0xFFE0B341 : 0xFFDD514C;
        graphics.fill(left - 2, y - 2, left + width + 2, y + height + 2, 0xA0000000);
        graphics.fill(left, y, left + width, y + height, 0xFF342F2B);
        if (fill > 0) graphics.fill(left + 2, y + 2, left + 2 + fill, y + height - 2, color);
        final String value = "Stamina " + Math.round(stamina) + "/" + Math.round(safeMaximum);
        // The label is drawn over the bar itself, starting at the bar's top edge and centered.
        graphics.drawString(font, value, center - font.width(value) / 2, y, 0xFFFFFFFF, true);
    }

    private static void drawLine(GuiGraphics graphics, net.minecraft.client.gui.Font font, String text, int center, int y, int color) {
        // Blank lines draw nothing, not even their backdrop.
        if (text == null || text.isBlank()) return;
        final int width = font.width(text);
        final int left = center - width / 2;
        graphics.fill(left - 3, y - 2, left + width + 3, y + 9, 0xA0000000);
        graphics.drawString(font, text, left, y, color, true);
    }

    /**
     * Trimming and lower-casing let differently cased names reach the same pane.
     */
    private static String key(String pokemon) { return pokemon == null ? "pokemon" : pokemon.trim().toLowerCase(Locale.ROOT); }

    private record Status(String pokemon, String state, double stamina, double maximum, long until) {}
    private record Feed(String first, String second, double stamina, double maximum, long until) {}
}
