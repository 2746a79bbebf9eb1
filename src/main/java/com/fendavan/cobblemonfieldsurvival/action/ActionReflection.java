/*
 * Looks up public methods and fields by name through reflection. Each result, including a miss, is
 * cached in a static ConcurrentHashMap keyed by runtime class, name and argument shape.
 * invokeNoArgs calls a no-argument method or, failing that, reads a public field of that name. The
 * three finders return a Method chosen by argument compatibility or by parameter count, which the
 * caller then invokes. Misses are stored as empty Optionals and the caches are never cleared, so a
 * lookup that fails once keeps failing the same way while this class stays loaded.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ActionReflection {
    /**
     * Cache values are Optionals because ConcurrentHashMap cannot hold null; this lets a miss be
     * remembered as well.
     */
    private static final ConcurrentHashMap<NoArgKey, Optional<Method>> NO_ARG = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<NoArgKey, Optional<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<OneArgKey, Optional<Method>> ONE_ARG = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<MethodKey, Optional<Method>> METHODS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<ArityKey, Optional<Method>> METHODS_BY_ARITY = new ConcurrentHashMap<>();

    private ActionReflection() {
    }

    public static Object invokeNoArgs(Object target, String name) throws Exception {
        if (target == null) throw new NullPointerException("target");
        // The key uses the runtime class, so a subclass gets its own entry and may resolve to an
        // override.
        NoArgKey key = new NoArgKey(target.getClass(), name);
        Optional<Method> method = NO_ARG.computeIfAbsent(key, ignored -> {
            try {
                return Optional.of(target.getClass().getMethod(name));
            } catch (NoSuchMethodException missing) {
                return Optional.empty();
            }
        });
        // Methods take priority over fields: a field is read only when no public no-argument
        // method of that name exists.
        if (method.isPresent()) return method.get().invoke(target);
        Optional<Field> field = FIELDS.computeIfAbsent(key, ignored -> {
            try {
                return Optional.of(target.getClass().getField(name));
            } catch (NoSuchFieldException missing) {
                return Optional.empty();
            }
        });
        if (field.isPresent()) return field.get().get(target);
        // The exception is a NoSuchMethodException even when the missing member could have been a
        // field.
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + "()");
    }

    public static Method compatibleOneArgMethod(Class<?> owner, String name, Object argument) throws NoSuchMethodException {
        // A null argument is keyed as Void.class and then matches any one-argument method of that
        // name. A non-null argument is compared by its boxed runtime class, so a primitive
        // parameter such as double never matches it.
        Class<?> argumentType = argument == null ? Void.class : argument.getClass();
        OneArgKey key = new OneArgKey(owner, name, argumentType);
        Optional<Method> method = ONE_ARG.computeIfAbsent(key, ignored -> {
            // The first match in getMethods order is taken, and that order is unspecified, so when
            // two overloads both accept the argument the one chosen is not fixed.
            for (Method candidate : owner.getMethods()) {
                if (candidate.getName().equals(name)
                        && candidate.getParameterCount() == 1
                        && (argumentType == Void.class || candidate.getParameterTypes()[0].isAssignableFrom(argumentType))) {
                    return Optional.of(candidate);
                }
            }
            return Optional.empty();
        });
        return method.orElseThrow(() -> new NoSuchMethodException(owner.getName() + "." + name));
    }

    public static Method compatibleMethod(Class<?> owner, String name, Object... arguments) throws NoSuchMethodException {
        List<Class<?>> argumentTypes = Arrays.stream(arguments)
                .map(argument -> argument == null ? Void.class : argument.getClass())
                .toList();
        MethodKey key = new MethodKey(owner, name, argumentTypes);
        Optional<Method> method = METHODS.computeIfAbsent(key, ignored -> {
            for (Method candidate : owner.getMethods()) {
                // Each parameter must accept the boxed runtime class of its argument, or the
                // argument must be null. For example, a method taking (double, String) never
                // matches arguments (2.0, "a"), while one taking (Object, String) does.
                if (!candidate.getName().equals(name) || candidate.getParameterCount() != argumentTypes.size()) continue;
                Class<?>[] parameterTypes = candidate.getParameterTypes();
                boolean compatible = true;
                for (int index = 0; index < parameterTypes.length; index++) {
                    Class<?> argumentType = argumentTypes.get(index);
                    if (!(argumentType == Void.class || parameterTypes[index].isAssignableFrom(argumentType))) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) return Optional.of(candidate);
            }
            return Optional.empty();
        });
        // The message gives the owner, the name and the argument count, for example Foo.bar/2.
        return method.orElseThrow(() -> new NoSuchMethodException(owner.getName() + "." + name + "/" + arguments.length));
    }

    public static Method methodByNameAndCount(Class<?> owner, String name, int parameterCount) throws NoSuchMethodException {
        ArityKey key = new ArityKey(owner, name, parameterCount);
        // Matches on name and count alone and ignores parameter types, so the arguments must suit
        // whichever overload is found first.
        Optional<Method> method = METHODS_BY_ARITY.computeIfAbsent(key, ignored -> {
            for (Method candidate : owner.getMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterCount() == parameterCount) {
                    return Optional.of(candidate);
                }
            }
            return Optional.empty();
        });
        return method.orElseThrow(() -> new NoSuchMethodException(owner.getName() + "." + name + "/" + parameterCount));
    }

    public static boolean invokeBoolean(Object target, String name) throws Exception {
        // A null or non-Boolean result reads as false instead of failing.
        return Boolean.TRUE.equals(invokeNoArgs(target, name));
    }

    public static double invokeDouble(Object target, String name) throws Exception {
        // A non-numeric result throws ClassCastException, and a null result throws
        // NullPointerException.
        return ((Number) invokeNoArgs(target, name)).doubleValue();
    }

    private record NoArgKey(Class<?> owner, String name) {
    }

    private record OneArgKey(Class<?> owner, String name, Class<?> argument) {
    }

    private record MethodKey(Class<?> owner, String name, List<Class<?>> arguments) {
    }

    private record ArityKey(Class<?> owner, String name, int parameterCount) {
    }
}
