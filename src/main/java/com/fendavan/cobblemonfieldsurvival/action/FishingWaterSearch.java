/*
 * Finds fishing water through caller-supplied WaterProbe and BoundedRandom callbacks, so it
 * touches no world state itself. bestSpot scans every column within radius over eight vertical
 * layers, keeps water cells whose 5x5 neighbourhood holds enough water, and returns the
 * lowest-scoring one or null. randomNearby tries random cells for an idle swim target and
 * otherwise falls back to the origin.
 */
package com.fendavan.cobblemonfieldsurvival.action;

/** Deterministic bounded search for a fishing basin. */
public final class FishingWaterSearch {
    private FishingWaterSearch() {
    }

    public static Spot bestSpot(int originX, int originY, int originZ, int radius, int minimumWaterBlocks, WaterProbe water) {
        Spot best = null;
        // MAX_VALUE lets the first qualifying spot win; null is returned if none qualify.
        double bestScore = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Layers run from 4 below to 3 above the origin, eight per column.
                for (int dy = -4; dy <= 3; dy++) {
                    int x = originX + dx;
                    int y = originY + dy;
                    int z = originZ + dz;
                    if (!water.test(x, y, z)) {
                        continue;
                    }
                    // Counts columns in a 5x5 square (radius 2) holding water at y or y-1, so at
                    // most 25.
                    int connected = connectedWater(water, x, y, z, 2);
                    if (connected < minimumWaterBlocks) {
                        continue;
                    }
                    // Deep means two more water blocks directly below the spot.
                    boolean deep = water.test(x, y - 1, z) && water.test(x, y - 2, z);
                    double distance = dx * dx + dy * dy + dz * dz;
                    // Lower is better: squared distance minus 0.35 per connected column minus 5
                    // when deep, e.g. distance 9 with 20 connected and deep gives 9 - 7 - 5 = -3.
                    double score = distance - connected * 0.35D - (deep ? 5.0D : 0.0D);
                    // Strict < keeps the first spot found on a tie, in dx, dz, dy loop order.
                    if (score < bestScore) {
                        bestScore = score;
                        best = new Spot(x, y, z, deep);
                    }
                }
            }
        }
        return best;
    }

    public static Spot randomNearby(int originX, int originY, int originZ, int radius, int attempts, BoundedRandom random, WaterProbe water, WaterProbe availableWater) {
        for (int attempt = 0; attempt < attempts; attempt++) {
            // The bound is exclusive, so radius + 1 gives offsets from -radius to radius.
            int x = originX + random.nextInt(-radius, radius + 1);
            int z = originZ + random.nextInt(-radius, radius + 1);
            // y is the origin or up to two below it, never above.
            int y = originY - random.nextInt(0, 3);
            if (water.test(x, y, z)) {
                return new Spot(x, y, z, false);
            }
        }
        // The fallback tests the origin with availableWater rather than the water probe.
        return availableWater.test(originX, originY, originZ) ? new Spot(originX, originY, originZ, false) : null;
    }

    static int connectedWater(WaterProbe water, int x, int y, int z, int radius) {
        int connected = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Either layer counts, but each column is counted once.
                if (water.test(x + dx, y, z + dz) || water.test(x + dx, y - 1, z + dz)) {
                    connected++;
                }
            }
        }
        return connected;
    }

    @FunctionalInterface
    public interface WaterProbe {
        boolean test(int x, int y, int z);
    }

    @FunctionalInterface
    public interface BoundedRandom {
        int nextInt(int originInclusive, int boundExclusive);
    }

    public record Spot(int x, int y, int z, boolean deep) {
    }
}
