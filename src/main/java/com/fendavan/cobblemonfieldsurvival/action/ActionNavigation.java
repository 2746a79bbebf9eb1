/*
 * Sends pathfinding orders to entities through reflection and limits how often orders repeat for
 * each entity. Each move method first calls shouldIssue, which records the last target and tick
 * per UUID in the requests map. It suppresses a new order sent within the throttle window to a
 * point less than one block from the previous target. The map is shared by every entity this
 * instance handles and only shrinks through forget, stop or clear. moveToEntity prefers a
 * navigation moveTo that takes the target entity itself and otherwise falls back to coordinates.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ActionNavigation {
    private final Map<UUID, Request> requests = new HashMap<>();

    public boolean isTracking(UUID entityUuid) {
        return entityUuid != null && requests.containsKey(entityUuid);
    }

    public void clear() {
        requests.clear();
    }

    public void forget(UUID entityUuid) {
        if (entityUuid != null) requests.remove(entityUuid);
    }

    public static boolean sameLevel(Object first, Object second) throws Exception {
        // Levels are compared by identity, not equals, so both entities must return the same level
        // object.
        return first != null && second != null
                && ActionReflection.invokeNoArgs(first, "level") == ActionReflection.invokeNoArgs(second, "level");
    }

    public static boolean within(Object first, Object second, double range) throws Exception {
        // The range is squared to match the squared distance: a range of 8 accepts squared
        // distances up to 64.
        return sameLevel(first, second) && ActionGeometry.distanceSquared(first, second) <= range * range;
    }

    public void moveToEntity(Object entity, Object target, double speed, long tick, long throttleTicks) throws Exception {
        if (entity == null || target == null || !sameLevel(entity, target)) return;
        double x = ActionGeometry.x(target);
        double y = ActionGeometry.y(target);
        double z = ActionGeometry.z(target);
        if (!shouldIssue(entity, x, y, z, tick, throttleTicks)) return;
        Object navigation = ActionReflection.invokeNoArgs(entity, "getNavigation");
        // Looks for a two-argument moveTo whose first parameter accepts the target's class, and
        // the first such public method found is used.
        for (Method method : navigation.getClass().getMethods()) {
            if (method.getName().equals("moveTo") && method.getParameterCount() == 2
                    && method.getParameterTypes()[0].isAssignableFrom(target.getClass())) {
                method.invoke(navigation, target, speed);
                return;
            }
        }
        // When no overload taking an entity exists, the entity paths to the coordinates read above
        // instead.
        moveToPointUnchecked(navigation, x, y, z, speed);
    }

    public void moveToPoint(Object entity, double x, double y, double z, double speed, long tick, long throttleTicks) throws Exception {
        if (entity == null || !shouldIssue(entity, x, y, z, tick, throttleTicks)) return;
        moveToPointUnchecked(ActionReflection.invokeNoArgs(entity, "getNavigation"), x, y, z, speed);
    }

    public void moveToBlock(Object entity, Object blockPos, double yOffset, double speed, long tick, long throttleTicks) throws Exception {
        // Uses the same centring as ActionGeometry.distanceSquaredToBlock, so a navigation target
        // and a range check on the same block aim at one point.
        double x = ((Number) ActionReflection.invokeNoArgs(blockPos, "getX")).doubleValue() + 0.5D;
        double y = ((Number) ActionReflection.invokeNoArgs(blockPos, "getY")).doubleValue() + yOffset;
        double z = ((Number) ActionReflection.invokeNoArgs(blockPos, "getZ")).doubleValue() + 0.5D;
        moveToPoint(entity, x, y, z, speed, tick, throttleTicks);
    }

    public void stop(Object entity) {
        if (entity == null) return;
        // The throttle entry is cleared first, so it is gone even if stopping the navigation then
        // fails. A failure to read the UUID is ignored silently.
        try {
            forget((UUID) ActionReflection.invokeNoArgs(entity, "getUUID"));
        } catch (Throwable ignored) {
        }
        try {
            ActionReflection.invokeNoArgs(ActionReflection.invokeNoArgs(entity, "getNavigation"), "stop");
        } catch (Throwable navigationException) {
            FailureDiagnostics.warn("navigation-stop", "Stopping Pokémon action navigation", navigationException);
        }
    }

    private boolean shouldIssue(Object entity, double x, double y, double z, long tick, long throttleTicks) throws Exception {
        UUID id = (UUID) ActionReflection.invokeNoArgs(entity, "getUUID");
        Request previous = requests.get(id);
        // Example with a throttle of 20: a request at tick 100 to a point 0.5 blocks from one
        // issued at tick 90 is dropped, but one at tick 110, or one 1.2 blocks away, is sent. A
        // negative throttle is treated as 0.
        if (previous != null && tick - previous.tick < Math.max(0L, throttleTicks)) {
            double dx = x - previous.x;
            double dy = y - previous.y;
            double dz = z - previous.z;
            if ((dx * dx + dy * dy + dz * dz) < 1.0D) return false;
        }
        // The record is updated only when an order is allowed, so the window runs from the last
        // allowed order, not from the last request.
        requests.put(id, new Request(x, y, z, tick));
        return true;
    }

    private static void moveToPointUnchecked(Object navigation, double x, double y, double z, double speed) throws Exception {
        for (Method method : navigation.getClass().getMethods()) {
            // Takes the first four-argument moveTo and passes x, y, z and speed in that order. If
            // there is no match, a NoSuchMethodException is thrown.
            if (method.getName().equals("moveTo") && method.getParameterCount() == 4) {
                method.invoke(navigation, x, y, z, speed);
                return;
            }
        }
        throw new NoSuchMethodException("Entity navigation moveTo(x,y,z,speed)");
    }

    private record Request(double x, double y, double z, long tick) {
    }
}
