/*
 * Plain x/z geometry and a yes/no target filter for the nightmare mechanic, computed from
 * arguments alone. It gives evenly spaced points on a circle, a point pushed directly away from a
 * source, a smoke spread size, and which candidate entities qualify.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

/** Pure geometry/selection helpers for the nightmare mechanic. */
public final class NightmareRules {
    private static final double MIN_DIRECTION_LENGTH = 0.01D;

    private NightmareRules() {
    }

    public record Point(double x, double z) {
    }

    /**
     * The point count divides the full turn and is clamped to at least 1. For 4 points at radius
     * 2, index 0 gives (2, 0) and index 1 gives about (0, 2).
     */
    public static Point ringOffset(int index, int points, double radius) {
        int safePoints = Math.max(1, points);
        double angle = Math.PI * 2.0D * index / safePoints;
        return new Point(Math.cos(angle) * radius, Math.sin(angle) * radius);
    }

    public static Point fleeDestination(double targetX, double targetZ, double sourceX, double sourceZ, double distance, double fallbackAngle) {
        double directionX = targetX - sourceX;
        double directionZ = targetZ - sourceZ;
        double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        // When target and source nearly coincide the direction is undefined, so the unit vector at
        // fallbackAngle is used instead, and length 1 keeps the division harmless.
        if (length < MIN_DIRECTION_LENGTH) {
            directionX = Math.cos(fallbackAngle);
            directionZ = Math.sin(fallbackAngle);
            length = 1.0D;
        }
        return new Point(targetX + (directionX / length) * distance, targetZ + (directionZ / length) * distance);
    }

    public static double smokeSpread(double radius) {
        // Never below 0.8, so radius 2 gives 0.8 and radius 10 gives 3.0.
        return Math.max(0.8D, radius * 0.3D);
    }

    public static boolean eligibleTarget(boolean candidatePresent, boolean ownerOrSource, boolean alive, boolean living,
            boolean pokemon, boolean ownedByCaster, boolean tame, boolean mob) {
        if (!candidatePresent || ownerOrSource || !alive || !living) {
            return false;
        }
        // A Pokémon candidate only needs to be unowned by the caster, while anything else must be
        // an untamed mob.
        if (pokemon) {
            return !ownedByCaster;
        }
        return !tame && mob;
    }
}
