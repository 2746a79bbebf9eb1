/*
 * Checks action and provider text and clamps seconds as the record is built, so every instance
 * holds non-blank, bounded strings and a cooldown from zero up to one day.
 */
package com.fendavan.cobblemonfieldsurvival.network;

public record ActionCooldownMessage(String action, String provider, int seconds) {
    public static final int MAX_SECONDS = 24 * 60 * 60;

    public ActionCooldownMessage {
        action = bounded(action, 32, "action");
        provider = bounded(provider, 128, "provider");
        // Clamps instead of throwing: -5 becomes 0, 100000 becomes 86400.
        seconds = Math.max(0, Math.min(seconds, MAX_SECONDS));
    }

    private static String bounded(String value, int maximum, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(name + " is blank");
        if (value.length() > maximum) throw new IllegalArgumentException(name + " is too long");
        return value;
    }
}
