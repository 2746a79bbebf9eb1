/*
 * Helpers for a water-filling action: they lengthen its tick count, decide when its stream may
 * start, play a windup animation and turn an entity to face a point or another entity. Entities
 * are plain Objects and every call on them goes through reflection, so one class can serve any
 * type that has the right public method names. Method and field lookups are cached in concurrent
 * maps keyed by class, name and parameter types. A failed lookup is cached as an empty Optional
 * and is not retried. Every reflective failure is swallowed, so a missing member just turns that
 * step into a no-op.
 */
package com.fendavan.cobblemonfieldsurvival;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class WaterActionPatch {
    public static final int FILL_WATER_WINDUP_TICKS = 12;
    public static final int FILL_WATER_STREAM_EXTENSION_TICKS = 20;
    private static final List<String> GENERIC_WATER_WINDUP = List.of("watergun", "spray", "beam", "special", "physical");
    private static final Map<MethodKey, Optional<Method>> METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Map<FieldKey, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> LOOK_AT_CACHE = new ConcurrentHashMap<>();

    private WaterActionPatch() {}

    /**
     * Clamps the input to at least 1, then adds the windup and stream-extension ticks, so 0 gives
     * 1 + 12 + 20 = 33 and 40 gives 72.
     */
    public static int addFillWaterWindup(int requiredTicks) {
        return Math.max(1, requiredTicks)
                + FILL_WATER_WINDUP_TICKS
                + FILL_WATER_STREAM_EXTENSION_TICKS;
    }

    /**
     * True from timer 12 onward, which is once the windup part added by addFillWaterWindup has
     * passed.
     */
    public static boolean fillWaterStreamReady(int timer) {
        return timer >= FILL_WATER_WINDUP_TICKS;
    }

    /**
     * Calls playAnimation(String, List) with the fixed fallback list if the entity has that public
     * method, and does nothing otherwise.
     */
    public static void playGenericWaterWindup(Object entity) {
        if (entity == null) return;
        invoke(
                entity,
                "playAnimation",
                new Class<?>[] {String.class, List.class},
                "cbs_water_windup",
                GENERIC_WATER_WINDUP
        );
    }

    /**
     * The aim starts at the entity's Y plus 60% of its height, with a floor of 0.45; a height of
     * 2.0 gives +1.2 and 0.5 gives +0.45. Yaw is atan2(dz, dx) minus 90°, so a target straight
     * along +Z (dx 0, dz 1) gives yaw 0 and one along +X gives -90. Pitch is negative when the
     * target is higher and is clamped to ±75°. It returns early when the target is almost straight
     * above or below, because yaw would be undefined there.
     */
    public static void forceLookAtPoint(Object entity, double targetX, double targetY, double targetZ) {
        if (entity == null) return;
        double entityX = number(entity, "getX", 0.0D);
        double entityY = number(entity, "getY", 0.0D) + Math.max(0.45D, number(entity, "getBbHeight", 1.0D) * 0.60D);
        double entityZ = number(entity, "getZ", 0.0D);
        double dx = targetX - entityX;
        double dy = targetY - entityY;
        double dz = targetZ - entityZ;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 0.00001D) return;
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        pitch = Math.max(-75.0F, Math.min(75.0F, pitch));
        invokeFloat(entity, "setYRot", yaw);
        invokeFloat(entity, "setXRot", pitch);
        // When no float setter exists, the value is written straight to a field of that name,
        // found on the class or a superclass.
        if (!invokeFloat(entity, "setYHeadRot", yaw)) setFloatField(entity, "yHeadRot", yaw);
        if (!invokeFloat(entity, "setYBodyRot", yaw)) setFloatField(entity, "yBodyRot", yaw);
    }

    /**
     * First asks the entity's look control to aim, then also sets the rotations directly. The
     * target point is its Y plus 45% of its height, with a floor of 0.12; the default height 0.25
     * gives 0.1125, so 0.12 is used. Target coordinates that cannot be read fall back to the
     * entity's own, which makes the horizontal distance zero and ends the method early.
     */
    public static void forceLookAt(Object entity, Object target) {
        if (entity == null || target == null) return;
        tryLookControl(entity, target);
        double entityX = number(entity, "getX", 0.0D);
        double entityY = number(entity, "getY", 0.0D) + Math.max(0.45D, number(entity, "getBbHeight", 1.0D) * 0.60D);
        double entityZ = number(entity, "getZ", 0.0D);
        double targetX = number(target, "getX", entityX);
        double targetY = number(target, "getY", entityY) + Math.max(0.12D, number(target, "getBbHeight", 0.25D) * 0.45D);
        double targetZ = number(target, "getZ", entityZ);
        double dx = targetX - entityX;
        double dy = targetY - entityY;
        double dz = targetZ - entityZ;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 0.00001D) return;
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        pitch = Math.max(-75.0F, Math.min(75.0F, pitch));
        invokeFloat(entity, "setYRot", yaw);
        invokeFloat(entity, "setXRot", pitch);
        if (!invokeFloat(entity, "setYHeadRot", yaw)) setFloatField(entity, "yHeadRot", yaw);
        if (!invokeFloat(entity, "setYBodyRot", yaw)) setFloatField(entity, "yBodyRot", yaw);
    }

    /**
     * Looks for a public setLookAt with three parameters, where the first accepts the target's
     * class and the other two are float or double. The result is cached per look-control class,
     * and the method is called with 30 and 30.
     */
    private static void tryLookControl(Object entity, Object target) {
        Object lookControl = invoke(entity, "getLookControl", new Class<?>[0]);
        if (lookControl == null) return;
        Optional<Method> candidate = LOOK_AT_CACHE.computeIfAbsent(lookControl.getClass(), type -> {
            for (Method method : type.getMethods()) {
                if (!method.getName().equals("setLookAt")) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 3
                        && parameters[0].isAssignableFrom(target.getClass())
                        && isNumber(parameters[1])
                        && isNumber(parameters[2])) {
                    return Optional.of(method);
                }
            }
            return Optional.empty();
        });
        candidate.ifPresent(method -> {
            try {
                method.invoke(lookControl, target, 30.0F, 30.0F);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        });
    }

    private static boolean isNumber(Class<?> type) {
        return type == Float.TYPE || type == Double.TYPE
                || type == Float.class || type == Double.class;
    }

    /**
     * Returns the fallback when the getter is missing, throws or returns something other than a
     * Number.
     */
    private static double number(Object owner, String methodName, double fallback) {
        Object value = invoke(owner, methodName, new Class<?>[0]);
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    /**
     * True only when a public method taking a primitive float was found and ran without throwing;
     * callers use false to fall back to a field write.
     */
    private static boolean invokeFloat(Object owner, String methodName, float value) {
        if (owner == null) return false;
        Optional<Method> method = method(owner.getClass(), methodName, Float.TYPE);
        if (method.isEmpty()) return false;
        try {
            method.get().invoke(owner, value);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns null when the owner is null, when no public method matches, when it throws, or when
     * it returns void.
     */
    private static Object invoke(Object owner, String methodName, Class<?>[] parameterTypes, Object... args) {
        if (owner == null) return null;
        Optional<Method> method = method(owner.getClass(), methodName, parameterTypes);
        if (method.isEmpty()) return null;
        try {
            return method.get().invoke(owner, args);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * getMethod sees only public methods, inherited ones included. Both hits and misses are cached
     * under the full parameter list, so overloads get separate entries.
     */
    private static Optional<Method> method(Class<?> owner, String name, Class<?>... parameterTypes) {
        MethodKey key = new MethodKey(owner, name, List.of(parameterTypes));
        return METHOD_CACHE.computeIfAbsent(key, ignored -> {
            try {
                Method method = owner.getMethod(name, parameterTypes);
                method.trySetAccessible();
                return Optional.of(method);
            } catch (ReflectiveOperationException | RuntimeException unavailable) {
                return Optional.empty();
            }
        });
    }

    /**
     * The owner must be non-null; both callers have already checked this.
     */
    private static void setFloatField(Object owner, String name, float value) {
        FieldKey key = new FieldKey(owner.getClass(), name);
        Optional<Field> field = FIELD_CACHE.computeIfAbsent(key, ignored -> findField(owner.getClass(), name));
        if (field.isEmpty()) return;
        try {
            field.get().setFloat(owner, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Walks up the superclass chain with getDeclaredField, so non-public fields declared on an
     * ancestor are found too. A runtime failure stops the search with an empty result.
     */
    private static Optional<Field> findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.trySetAccessible();
                return Optional.of(field);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (RuntimeException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Records give value equality, and List equality compares parameter types element by element,
     * so equal lookups hit the same cache entry.
     */
    private record MethodKey(Class<?> owner, String name, List<Class<?>> parameterTypes) {}

    private record FieldKey(Class<?> owner, String name) {}
}
