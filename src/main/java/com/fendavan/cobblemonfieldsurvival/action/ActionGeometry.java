/*
 * Measures squared distances between entities and block positions by reading coordinates through
 * ActionReflection, so it works on any object that exposes getX, getY and getZ. Results stay
 * squared to avoid square roots, so callers compare them against a squared range. Every method
 * passes reflection failures on as exceptions.
 */
package com.fendavan.cobblemonfieldsurvival.action;

public final class ActionGeometry {
    private ActionGeometry() {
    }

    public static double x(Object entity) throws Exception {
        return ActionReflection.invokeDouble(entity, "getX");
    }

    public static double y(Object entity) throws Exception {
        return ActionReflection.invokeDouble(entity, "getY");
    }

    public static double z(Object entity) throws Exception {
        return ActionReflection.invokeDouble(entity, "getZ");
    }

    public static double distanceSquared(Object first, Object second) throws Exception {
        return distanceSquaredToPoint(first, x(second), y(second), z(second));
    }

    public static double distanceSquaredToPoint(Object entity, double x, double y, double z) throws Exception {
        double dx = x(entity) - x;
        double dy = y(entity) - y;
        double dz = z(entity) - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public static double distanceSquaredToBlock(Object entity, Object blockPos, double yOffset) throws Exception {
        // Block coordinates name a corner, so 0.5 is added on x and z to aim at the block centre.
        // The caller picks the height offset; for example, block y 64 with offset 1.0 targets 65.
        double x = ((Number) ActionReflection.invokeNoArgs(blockPos, "getX")).doubleValue() + 0.5D;
        double y = ((Number) ActionReflection.invokeNoArgs(blockPos, "getY")).doubleValue() + yOffset;
        double z = ((Number) ActionReflection.invokeNoArgs(blockPos, "getZ")).doubleValue() + 0.5D;
        return distanceSquaredToPoint(entity, x, y, z);
    }

    public static double horizontalDistanceSquaredToBlock(Object entity, Object blockPos) throws Exception {
        // Height is ignored, so an entity directly above or below the block centre measures 0.
        double x = ((Number) ActionReflection.invokeNoArgs(blockPos, "getX")).doubleValue() + 0.5D;
        double z = ((Number) ActionReflection.invokeNoArgs(blockPos, "getZ")).doubleValue() + 0.5D;
        double dx = x(entity) - x;
        double dz = z(entity) - z;
        return dx * dx + dz * dz;
    }
}
