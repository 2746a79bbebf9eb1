/*
 * Maps canonical action names to the Pokémon type each one expects and to an optional mastery
 * category. It also marks a few actions as taking effect immediately. Names that are not listed
 * return null from both lookups, meaning no type requirement or no mastery tracking. Names must
 * already be normalized, since every comparison is exact.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import com.fendavan.cobblemonfieldsurvival.FieldMastery;

/** Maps public action names to progression requirements and mastery categories. */
public final class StandaloneActionProgressionRules {
    private StandaloneActionProgressionRules() {}

    /** Actions that take effect immediately. */
    public static boolean isImmediate(String action) {
        // Putting the literal first makes a null action return false here.
        return "buff".equals(action)
                || "debuff enemy".equals(action)
                || "teleport".equals(action)
                || "shift".equals(action)
                || "light".equals(action);
    }

    public static String requiredType(String action) {
        // A switch on a String throws on null, unlike isImmediate. Harvest and cleanse also accept
        // fairy; StandaloneActionTypeRules handles that.
        return switch (action) {
            case "fill water", "fill block", "water breathing", "extinguish" -> "water";
            case "cook" -> "fire";
            case "cleanse" -> "poison";
            case "freeze" -> "ice";
            case "stamina recovery" -> "fairy";
            case "grow", "harvest" -> "grass";
            case "repair" -> "steel";
            case "shift" -> "ghost";
            case "nightmare" -> "dark";
            case "light" -> "electric";
            case "scout" -> "flying";
            case "teleport" -> "psychic";
            default -> null;
        };
    }

    /**
     * Only five actions feed a mastery category; null means the action earns no mastery.
     */
    public static FieldMastery.Type masteryType(String action) {
        return switch (action) {
            case "cook" -> FieldMastery.Type.COOKING;
            case "fish" -> FieldMastery.Type.FISHING;
            case "fill water", "fill block" -> FieldMastery.Type.WATERWORK;
            case "scout" -> FieldMastery.Type.SCOUTING;
            case "harvest" -> FieldMastery.Type.HARVESTING;
            default -> null;
        };
    }
}
