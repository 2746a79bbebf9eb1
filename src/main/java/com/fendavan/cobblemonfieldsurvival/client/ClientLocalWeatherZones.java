/*
 * Client-side registry of timed local weather zones, keyed by a caller-chosen string. upsert adds,
 * replaces or removes a zone, and active prunes expired zones and returns those in one dimension.
 * The render-frame methods cache one dimension's list between beginRenderFrame and endRenderFrame,
 * so renderFrame calls in between reuse it instead of querying again.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ClientLocalWeatherZones {
    public record Zone(String type, String dimension, int x, int y, int z, int chunkRadius, long expiresAtMillis) {
        public boolean containsColumn(int worldX, int worldZ) {
            // Compares chunk coordinates within a square: x 100 (chunk 6) and worldX 140 (chunk 8)
            // differ by 2, which is inside a radius of 2.
            return Math.abs((worldX >> 4) - (x >> 4)) <= chunkRadius && Math.abs((worldZ >> 4) - (z >> 4)) <= chunkRadius;
        }
    }

    private static final Map<String, Zone> ZONES = new HashMap<>();

    private ClientLocalWeatherZones() {}

    public static synchronized void upsert(String key, String type, String dimension, int x, int y, int z, int radius, int remainingTicks) {
        if (remainingTicks <= 0) { ZONES.remove(key); return; }
        // Ticks convert at 50 ms each, plus one second of grace; 100 ticks last 6 seconds.
        ZONES.put(key, new Zone(type, dimension, x, y, z, radius, System.currentTimeMillis() + remainingTicks * 50L + 1000L));
    }

    public static synchronized List<Zone> active(String dimension) {
        long now = System.currentTimeMillis();
        ZONES.values().removeIf(zone -> zone.expiresAtMillis <= now);
        return ZONES.values().stream().filter(zone -> zone.dimension.equals(dimension)).toList();
    }

    public static synchronized void clear() { ZONES.clear(); }
    private static volatile String renderDimension = "";
    private static volatile List<Zone> renderSnapshot = List.of();

    public static void beginRenderFrame(String dimension) {
        renderDimension = dimension;
        renderSnapshot = active(dimension);
    }

    public static List<Zone> renderFrame(String dimension) {
        // A dimension other than the cached one falls back to a live query.
        return dimension.equals(renderDimension) ? renderSnapshot : active(dimension);
    }

    public static void endRenderFrame() { renderDimension = ""; renderSnapshot = List.of(); }

    public static boolean suppressesPrecipitation(String dimension, int x, int z) {
        return active(dimension).stream().anyMatch(zone -> "HEAT_WAVE".equals(zone.type) && zone.containsColumn(x, z));
    }

    public static synchronized boolean inside(String type, String dimension, int x, int z) {
        return active(dimension).stream().anyMatch(zone -> type.equals(zone.type) && zone.containsColumn(x, z));
    }
}
