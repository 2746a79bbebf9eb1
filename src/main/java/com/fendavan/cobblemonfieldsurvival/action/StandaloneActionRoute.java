/*
 * Builds the command text "cbsnative action <target> <action>". A null Pokémon id targets "all",
 * and the action is encoded with underscores.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.Locale;
import java.util.UUID;

/** Builds the cbsnative command line for a standalone action. */
public final class StandaloneActionRoute {
    private StandaloneActionRoute() {}

    public static String command(UUID pokemon, String action) {
        if (action == null || action.isBlank()) throw new IllegalArgumentException("action");
        // "Fill Water" becomes "fill_water"; the regex then rejects anything except lower-case
        // letters, digits and underscores.
        String encoded = action.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (!encoded.matches("[a-z0-9_]+")) throw new IllegalArgumentException("action");
        return "cbsnative action " + (pokemon == null ? "all" : pokemon) + " " + encoded;
    }
}
