package com.fendavan.cobblemonfieldsurvival.mobility;

/**
 * Pure perch and local-descent rules kept independent of Minecraft entity classes.
 */
public final class FlyingRescueRules {
    public record Point(double x, double y, double z) {}

    private static final double MIN_HORIZONTAL_LOOK = 0.0001;
    /** Upward speed added per tick to offset half of gravity. */
    private static final double HALF_GRAVITY_RECOVERY = 0.0392;

    private FlyingRescueRules() {}

    /**
     * Places the point forwardOffset along the normalized horizontal look and heightOffset above
     * playerTop. For example, look (3, 4) with offset 2 gives x + 1.2 and z + 1.6.
     */
    public static Point perchTarget(
            double playerX, double playerTop, double playerZ,
            double lookX, double lookZ, double forwardOffset, double heightOffset) {
        double denominator = Math.sqrt(lookX * lookX + lookZ * lookZ);
        // A near-vertical look has no usable horizontal direction, so it falls back to +Z.
        if (denominator < MIN_HORIZONTAL_LOOK) {
            lookX = 0;
            lookZ = 1;
            denominator = 1;
        }
        return new Point(
                playerX + lookX / denominator * forwardOffset, playerTop + heightOffset,
                playerZ + lookZ / denominator * forwardOffset);
    }

    /** Shifts the target point by the entity's anchor-to-box-bottom offset. */
    public static Point anchoredPerchPosition(Point target, double entityAnchorY, double entityBoxMinY) {
        return new Point(target.x(), target.y() + entityAnchorY - entityBoxMinY, target.z());
    }

    /**
     * Each call adds 0.0392 to the current vertical speed.
     */
    public static double halfGravityVerticalSpeed(double currentVerticalSpeed) {
        return currentVerticalSpeed + HALF_GRAVITY_RECOVERY;
    }
}
