/*
 * Computes a launch multiplier with the scaled velocities, and a unit horizontal direction for an
 * updraft.
 */
package com.fendavan.cobblemonfieldsurvival.mobility;

/** Converts action and exploration inputs into a bounded upward-updraft velocity. */
public final class UpdraftRules {
    public record Power(double multiplier, double horizontalVelocity, double verticalVelocity) {}
    public record Direction(double x, double z) {}

    private static final double DIRECTION_EPSILON = 0.0001;

    private UpdraftRules() {}

    /**
     * With actionPower 2, exponent 1 and exploration 0.5, the raw power is 2 × (0.85 + 0.15) = 2.
     * With a cap of 3 and a progression maximum of 2, the limit is 3 × 1.5 = 4.5, so the result is
     * min(4.5, 3) = 3, then the maximum with the floor. The floor is applied last, so it wins over
     * the cap. Action power below 0.1 is raised to 0.1.
     */
    public static Power power(double actionPower, double exploration, double curveExponent,
                              double safetyFloor, double configuredPowerCap,
                              double progressionMaximum, double launchHorizontalVelocity,
                              double launchVerticalVelocity) {
        double rawPower = Math.pow(Math.max(0.1, actionPower), curveExponent)
                * (0.85 + exploration * 0.3);
        double maximumPower = Math.max(configuredPowerCap, progressionMaximum);
        double multiplier = Math.max(safetyFloor, Math.min(maximumPower * 1.5, rawPower * 1.5));
        return new Power(multiplier, launchHorizontalVelocity * multiplier,
                launchVerticalVelocity * multiplier);
    }

    /**
     * Normalizes the owner-minus-Pokémon vector: owner (3,4) and Pokémon (0,0) give (0.6, 0.8).
     * When the two nearly coincide, it falls back to the facing vector, and then to (0, 1) if that
     * is also near zero.
     */
    public static Direction direction(double ownerX, double ownerZ, double pokemonX, double pokemonZ,
                                      double facingX, double facingZ) {
        double awayX = ownerX - pokemonX, awayZ = ownerZ - pokemonZ;
        double distance = Math.hypot(awayX, awayZ);
        if (distance < DIRECTION_EPSILON) {
            awayX = facingX;
            awayZ = facingZ;
            distance = Math.hypot(awayX, awayZ);
        }
        return distance < DIRECTION_EPSILON ? new Direction(0, 1)
                : new Direction(awayX / distance, awayZ / distance);
    }
}
