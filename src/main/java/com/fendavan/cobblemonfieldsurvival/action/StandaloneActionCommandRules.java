/*
 * Turns raw action text into one canonical lower-case name with spaces between words, checks it
 * against a fixed set of supported actions, and renders it as a title-cased label. Callers run
 * normalize before supported or display, because both compare against canonical names only.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.Locale;
import java.util.Set;

/** Normalizes and validates the core-owned action values. */
public final class StandaloneActionCommandRules {
    /**
     * Holds canonical names only, so aliases such as "guard" or "debuff" match only after
     * normalize has mapped them.
     */
    private static final Set<String> SUPPORTED = Set.of(
            "idle", "attack", "protect", "buff", "debuff enemy", "eat",
            "cook", "fill water", "water breathing", "extinguish", "grow",
            "harvest", "tree chop",
            "cleanse", "freeze", "stamina recovery", "repair", "shift", "fish",
            "nightmare", "light", "scout", "teleport");

    private StandaloneActionCommandRules() {}

    public static String normalize(String value) {
        // Trims, lowercases with the root locale and turns underscores into spaces, so
        // "Fill_Water" becomes "fill water".
        String action = value.trim().toLowerCase(Locale.ROOT).replace('_', ' ');
        if (action.equals("guard") || action.equals("defend")) return "protect";
        if (action.equals("debuff")) return "debuff enemy";
        return action;
    }

    public static boolean supported(String action) { return SUPPORTED.contains(action); }

    /**
     * Two names get special labels; every other name is capitalised word by word, so "fill water"
     * gives "Fill Water".
     */
    public static String display(String action) {
        if (action.equals("protect")) return "Guard";
        if (action.equals("debuff enemy")) return "Debuff";
        StringBuilder builder = new StringBuilder();
        for (String part : action.split(" ")) {
            if (!builder.isEmpty()) builder.append(' ');
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }
}
