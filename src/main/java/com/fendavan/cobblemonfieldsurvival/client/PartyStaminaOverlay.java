/*
 * Keeps the latest stamina snapshot for party Pokémon, parsed from an encoded string, and draws a
 * thin bar per party slot at the left edge of the HUD. update swaps in a whole new map at once, so
 * render and the query methods each read one snapshot, never a mix. A Pokémon without an entry
 * gets no bar, and the queries return their defaults for it.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** HUD stamina bars for party Pokémon, drawn from the last received snapshot. */
public final class PartyStaminaOverlay {
    /**
     * Immutable map replaced as a whole; volatile makes each new map visible to readers on other
     * threads.
     */
    private static volatile Map<UUID, Entry> entries = Map.of();

    private PartyStaminaOverlay() {
    }

    public static void clear() {
        entries = Map.of();
    }

    /**
     * Rows are split by ';' and fields by ','. The fields are UUID, current, maximum, an exhausted
     * flag and an optional rested flag; a flag is true only for "1". Null or blank input empties
     * the map.
     */
    public static void update(String encoded) {
        Map<UUID, Entry> next = new HashMap<>();
        if (encoded != null && !encoded.isBlank()) {
            for (String row : encoded.split(";")) {
                // A row with fewer than four fields, a bad number or a bad UUID throws and is
                // skipped; the other rows still load.
                try {
                    String[] fields = row.split(",");
                    double cur = Double.parseDouble(fields[1]);
                    double max = Double.parseDouble(fields[2]);
                    // Rows with NaN or infinite values, or with a maximum of zero or less, are
                    // dropped.
                    if (!Double.isFinite(cur) || !Double.isFinite(max) || max <= 0) continue;
                    // Current is clamped into 0..maximum; a repeated UUID keeps the later row.
                    next.put(UUID.fromString(fields[0]), new Entry(Math.max(0, Math.min(max, cur)),
                            max, "1".equals(fields[3]), fields.length > 4 && "1".equals(fields[4])));
                } catch (RuntimeException ignored) {
                }
            }
        }
        entries = Map.copyOf(next);
    }

    public static void render(GuiGraphics g) {
        // Bars are hidden while any screen is open.
        if (Minecraft.getInstance().screen != null) return;
        List<Pokemon> party = CobblemonClient.INSTANCE.getStorage().getParty().getSlots();
        int x = 1;
        int y = g.guiHeight() / 2 - (party.size() * 30) / 2 - 10;
        Map<UUID, Entry> snapshot = entries;
        for (int i = 0; i < party.size(); i++) {
            Pokemon pokemon = party.get(i);
            if (pokemon == null) continue;
            Entry entry = snapshot.get(pokemon.getUuid());
            if (entry == null) continue;
            int width = 49;
            double ratio = entry.maximum <= 0 ? 0 : Math.max(0, Math.min(1, entry.current / entry.maximum));
            // Fill covers the 47-pixel interior: 30/100 gives round(47*0.3) = 14 pixels, drawn
            // yellow.
            int fill = (int) Math.round((width - 2) * ratio);
            // Exhausted overrides the ratio; otherwise red at or below 20%, yellow at or below
            // 50%, green above.
            int color = entry.exhausted ? 0xFF8B1A1A
                    : ratio <= 0.20D ? 0xFFE04444
                    : ratio <= 0.50D ? 0xFFE6C84F
                    : 0xFF43C95A;
            // Spacing follows the party index, so empty or unknown slots leave gaps.
            int yy = y + i * 34;
            g.fill(x, yy, x + width, yy + 3, 0xDD151515);
            if (fill > 0) g.fill(x + 1, yy + 1, x + 1 + fill, yy + 2, color);
        }
    }

    public static boolean isExhausted(UUID id) {
        Entry e = entries.get(id);
        return e != null && e.exhausted;
    }

    public static boolean hasEntry(UUID id) {
        return entries.containsKey(id);
    }

    /**
     * Returns fallback when no entry exists; otherwise current/maximum clamped to 0..1.
     */
    public static double ratio(UUID id, double fallback) {
        Entry e = entries.get(id);
        return e == null || e.maximum <= 0 ? fallback
                : Math.max(0, Math.min(1, e.current / e.maximum));
    }

    public static boolean isRested(UUID id) {
        Entry e = entries.get(id);
        return e != null && e.rested;
    }

    private record Entry(double current, double maximum, boolean exhausted, boolean rested) {
    }
}
