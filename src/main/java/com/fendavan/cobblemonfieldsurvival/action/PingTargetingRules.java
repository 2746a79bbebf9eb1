/*
 * Chooses what a player's ping hits along its line of sight, and where a teleport lands next to a
 * clicked block. Distances that are non-finite, negative or beyond MAX_RANGE are ignored.
 */
package com.fendavan.cobblemonfieldsurvival.action;

public final class PingTargetingRules {

    public static final double MAX_RANGE = 64.0;
    public static final double AIM_TOLERANCE = 0.3;

    private PingTargetingRules() {
    }

    /** Returns the index of the nearest in-range entity closer than the block hit, or -1. */
    public static int nearestVisible(double blockDistance, double... entityDistances) {
        // A block hit that is out of range or non-finite is treated as no block at all, so any
        // in-range entity can win.
        double bestDistance = Double.isFinite(blockDistance) && blockDistance <= MAX_RANGE
                ? blockDistance : Double.POSITIVE_INFINITY;
        int bestIndex = -1;
        for (int index = 0; index < entityDistances.length; index++) {
            double distance = entityDistances[index];
            // Strict less-than means the block wins against an entity at exactly its distance, and
            // the first of several equal entity distances is kept; a block at 10 with entities
            // {12, 8, 8} gives index 1.
            if (Double.isFinite(distance) && distance >= 0.0 && distance <= MAX_RANGE
                    && distance < bestDistance) {
                bestDistance = distance;
                bestIndex = index;
            }
        }
        return bestIndex;
    }

    /** Step to the open block above the clicked surface, or beside a clicked side face. */
    public static BlockDestination teleportDestination(int x, int y, int z, String side) {
        if (side == null) {
            return new BlockDestination(x, y + 1, z);
        }
        // Side names are matched as uppercase strings, and any side not listed here gives the
        // block above, as null does.
        return switch (side) {
            case "NORTH" -> new BlockDestination(x, y, z - 1);
            case "SOUTH" -> new BlockDestination(x, y, z + 1);
            case "EAST" -> new BlockDestination(x + 1, y, z);
            case "WEST" -> new BlockDestination(x - 1, y, z);
            default -> new BlockDestination(x, y + 1, z);
        };
    }

    public record BlockDestination(int x, int y, int z) {
    }

}
