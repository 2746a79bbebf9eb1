/*
 * Calls public static methods located by class name, method name and parameter types, caching each
 * lookup in METHODS under a key built from all three. invoke resolves through computeIfAbsent,
 * then calls the method with a null receiver. When resolution fails or the call throws, the cache
 * holds an empty Optional, so later calls with that key return at once. REPORTED records which
 * keys have already printed an error.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Invokes client-side static methods by name; a target that fails to resolve or throws is disabled and reported once. */
final class ClientPayloadReflection {
    private static final ConcurrentHashMap<Key, Optional<Method>> METHODS = new ConcurrentHashMap<>();
    private static final Set<Key> REPORTED = ConcurrentHashMap.newKeySet();

    private ClientPayloadReflection() {
    }

    static void invoke(String owner, String name, Class<?>[] parameters, Object... arguments) {
        // ListKey compares array contents, so separate but equal arrays passed on each call share
        // one cache entry.
        Key key = new Key(owner, name, ListKey.of(parameters));
        Optional<Method> resolved = METHODS.computeIfAbsent(key, ClientPayloadReflection::resolve);
        if (resolved.isEmpty()) return;
        try {
            // The null receiver only works for static methods; an instance method throws
            // NullPointerException here, which disables the key.
            resolved.get().invoke(null, arguments);
        } catch (Throwable error) {
            // Replacing the cached method keeps the key disabled for the rest of the process, even
            // though resolution succeeded.
            METHODS.put(key, Optional.empty());
            report(key, error);
        }
    }

    private static Optional<Method> resolve(Key key) {
        try {
            // getMethod finds only public methods, inherited ones included; Class.forName also
            // initializes the class, so an error in its static setup is caught here.
            return Optional.of(Class.forName(key.owner).getMethod(key.name, key.parameters.values));
        } catch (Throwable error) {
            report(key, error);
            return Optional.empty();
        }
    }

    private static void report(Key key, Throwable error) {
        // add returns false for a key already present, so each key prints at most one line.
        if (REPORTED.add(key)) {
            System.err.println("[Cobblemon Field Survival] Client payload target disabled: "
                    + key.owner + "." + key.name
                    + " (" + error.getClass().getSimpleName() + ": " + error.getMessage() + ")");
        }
    }

    private record Key(String owner, String name, ListKey parameters) {
    }

    private static final class ListKey {
        private final Class<?>[] values;

        private ListKey(Class<?>[] values) {
            // The clone keeps a stored key's hash stable if the caller later changes its array.
            this.values = values.clone();
        }

        static ListKey of(Class<?>[] values) {
            return new ListKey(values);
        }

        @Override public boolean equals(Object other) {
            return other instanceof ListKey key && Arrays.equals(values, key.values);
        }

        @Override public int hashCode() {
            return Arrays.hashCode(values);
        }
    }
}
