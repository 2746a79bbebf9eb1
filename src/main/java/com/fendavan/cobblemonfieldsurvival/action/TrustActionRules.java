/*
 * Decides whether an action needs trust. A matching configured definition decides when one exists.
 * Otherwise only "eat" and "idle" are free, and everything else, including null, requires trust.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.Locale;
import java.util.Optional;

/** Trust rules for configured action definitions, defaulting unknown custom actions to protected. */
public final class TrustActionRules {
    private TrustActionRules() {}

    public static boolean requiresTrust(String action) {
        if (action == null) return true;
        // Normalized like StandaloneActionCommandRules.normalize but without the alias mapping, so
        // "guard" is looked up as "guard".
        String requested = action.trim().toLowerCase(Locale.ROOT).replace('_', ' ');
        Optional<ActionDefinition> definition = ActionDefinitions.find(requested);
        if (definition.isPresent()) return definition.get().requiresTrust();
        return !(requested.equals("eat") || requested.equals("idle"));
    }
}
