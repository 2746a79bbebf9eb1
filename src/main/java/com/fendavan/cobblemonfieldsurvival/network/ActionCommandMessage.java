/*
 * Checks an action name and scope as the record is built, so no instance holds null, blank or
 * over-length text.
 */
package com.fendavan.cobblemonfieldsurvival.network;

public record ActionCommandMessage(String action, String scope) {
    public ActionCommandMessage {
        action = bounded(action, 32, "action");
        scope = bounded(scope, 64, "scope");
    }

    /**
     * Returns the value unchanged on success; length counts UTF-16 chars, so a 33-char action
     * throws.
     */
    private static String bounded(String value, int maximum, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(name + " is blank");
        if (value.length() > maximum) throw new IllegalArgumentException(name + " is too long");
        return value;
    }
}
