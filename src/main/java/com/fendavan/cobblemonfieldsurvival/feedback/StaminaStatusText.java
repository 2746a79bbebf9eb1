/*
 * Builds the same name, state, bar, percent and value layout as ActionFeedbackService.staminaLine.
 * Here numbers keep up to two decimals and the segment count is not raised to one.
 */
package com.fendavan.cobblemonfieldsurvival.feedback;

import java.util.Locale;

/** Creates a compact stamina line that remains readable in constrained action-bar space. */
public final class StaminaStatusText {
    private StaminaStatusText() {
    }

    public static String line(String pokemonName, String state, double stamina, double maximum, int segments) {
        int percent = maximum <= 0 ? 100 : (int) Math.round(100.0 * stamina / maximum);
        percent = Math.max(0, Math.min(100, percent));
        return pokemonName + " \u2022 " + state
                + " " + bar(stamina, maximum, segments)
                + " " + percent + "% (" + number(stamina) + "/" + number(maximum) + ")";
    }

    static String bar(double stamina, double maximum, int segments) {
        double ratio = maximum <= 0 ? 1.0 : Math.max(0.0, Math.min(1.0, stamina / maximum));
        int filled = (int) Math.round(ratio * segments);
        StringBuilder bar = new StringBuilder("[");
        // Zero or negative segments produce an empty bar "[]".
        for (int index = 0; index < segments; index++) {
            bar.append(index < filled ? '\u2588' : '\u2591');
        }
        return bar.append(']').toString();
    }

    private static String number(double value) {
        if (value == Math.rint(value)) {
            return Long.toString(Math.round(value));
        }
        // Rounds to two places, then trims trailing zeros and the dot: 7.25 stays "7.25", 7.5
        // gives "7.5" and 7.001 gives "7".
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
