/*
 * Turns a configured maximum, strength and type efficiency into a duration of at least 20 ticks.
 */
package com.fendavan.cobblemonfieldsurvival.action;

/** Computes a strength-derived shift duration in server ticks. */
public final class ShiftBalanceRules {

    private ShiftBalanceRules() {
    }

    public static int durationTicks(int maximumTicks, double strength, double typeEfficiency) {
        int configuredMaximum = Math.max(20, maximumTicks);
        int effectiveMaximum = Math.min(configuredMaximum, 300);
        // Strength 0.8 gives the capped maximum and 2.8 or more gives the configured maximum; with
        // maximum 600, strength 1.8 gives 0.5 and 450 ticks at efficiency 1.0.
        double normalized = clampFinite((finite(strength, 0.8) - 0.8) / 2.0, 0.0, 1.0);
        // A non-finite or zero efficiency makes the product 0, which the final floor raises to 20
        // ticks.
        double efficiency = Math.max(0.0, finite(typeEfficiency, 0.0));
        int effective = (int) Math.round(
                (effectiveMaximum + (configuredMaximum - effectiveMaximum) * normalized) * efficiency
        );
        return Math.max(20, effective);
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double clampFinite(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, finite(value, minimum)));
    }

}
