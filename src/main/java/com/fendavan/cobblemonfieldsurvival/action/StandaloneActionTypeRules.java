/*
 * Decides whether a Pokémon's type list qualifies for an action, and how the position of the
 * matching type affects efficiency and stamina cost. A type at index 0 counts as primary and gets
 * the full rate; a later index gets the secondary factor. Harvest also accepts fairy. Cleanse
 * accepts poison or fairy and treats the two equally.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.List;

/** Type eligibility and efficiency for stable standalone action requirements. */
public final class StandaloneActionTypeRules {
    private StandaloneActionTypeRules() {}

    /**
     * Case-insensitive index search; returns -1 for null inputs or when nothing matches.
     */
    public static int typeSlot(List<String> types, String expected) {
        if (types == null || expected == null) return -1;
        for (int i = 0; i < types.size(); i++) if (expected.equalsIgnoreCase(types.get(i))) return i;
        return -1;
    }

    public static boolean typeEligible(String action, List<String> types, String expectedType) {
        if ("harvest".equals(action)) return has(types, "grass") || has(types, "fairy");
        if ("cleanse".equals(action)) return has(types, "poison") || has(types, "fairy");
        return expectedType == null || has(types, expectedType);
    }

    public static double efficiency(String action, List<String> types, String expectedType,
                                    double secondaryEfficiency, double mastery) {
        int slot = typeSlot(types, expectedType);
        // A fairy harvester without grass is treated like a secondary-type match.
        if ("harvest".equals(action) && slot < 0 && has(types, "fairy")) return secondaryEfficiency * mastery;
        if ("cleanse".equals(action) && (has(types, "poison") || has(types, "fairy"))) return mastery;
        // slot <= 0 covers both a primary match and no match, so an absent or null expected type
        // gives full efficiency. For example, types [rock, water] for "fill water" give slot 1 and
        // return secondaryEfficiency * mastery.
        return (slot <= 0 ? 1.0 : secondaryEfficiency) * mastery;
    }

    public static double staminaTypeMultiplier(String action, List<String> types, String expectedType,
                                               double secondaryMultiplier) {
        // A harvester with both grass and fairy is judged by its grass slot instead.
        boolean secondaryHarvest = "harvest".equals(action) && !has(types, "grass") && has(types, "fairy");
        boolean equalCleanser = "cleanse".equals(action) && (has(types, "poison") || has(types, "fairy"));
        // Cleanse by poison or fairy always costs 1.0, whatever the slot.
        return expectedType != null && !equalCleanser
                && (typeSlot(types, expectedType) > 0 || secondaryHarvest)
                ? secondaryMultiplier : 1.0;
    }

    private static boolean has(List<String> types, String expected) {
        return typeSlot(types, expected) >= 0;
    }
}
