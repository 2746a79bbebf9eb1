/*
 * Holds a fixed registry of field actions, keyed by normalized id and kept in insertion order,
 * which the static initializer fills once and find reads. Registration and lookup both go through
 * normalize, so "Tree_Chop", " tree chop " and "tree chop" all resolve to the same entry.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class ActionDefinitions {
    private static final Map<String, ActionDefinition> VALUES = new LinkedHashMap<>();

    static {
        register("fish", FieldCapability.FISH, true, false, -1.0D);
        register("forage", FieldCapability.FORAGE, true, false, -1.0D);
        register("tunnel", FieldCapability.MINE, true, true, -1.0D);
        register("ore mining", FieldCapability.MINE, true, false, -1.0D);
        register("scout", FieldCapability.SCOUT, true, false, -1.0D);
        register("tree chop", FieldCapability.CHOP_TREES, true, false, -1.0D);
        register("cobweb wall", FieldCapability.BUILD_WEBS, true, true, -1.0D);
    }

    private ActionDefinitions() {
    }

    private static void register(String id, FieldCapability capability, boolean trust, boolean ping, double cost) {
        VALUES.put(normalize(id), new ActionDefinition(normalize(id), capability, trust, ping, cost));
    }

    public static Optional<ActionDefinition> find(String action) {
        return Optional.ofNullable(VALUES.get(normalize(action)));
    }

    public static String normalize(String action) {
        // Null becomes the empty string, which matches no registered id, so find returns empty.
        return action == null ? "" : action.trim().toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
