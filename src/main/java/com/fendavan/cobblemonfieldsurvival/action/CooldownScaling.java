package com.fendavan.cobblemonfieldsurvival.action;

/** Linearly interpolates an active-ability cooldown from its maximum to its minimum by normalized progress. */
public final class CooldownScaling {
    private CooldownScaling() { }

    public static int ticks(int maximumTicks, int minimumTicks, double normalizedPower) {
        int maximum = Math.max(0, maximumTicks);
        // The minimum is forced into 0..maximum, and NaN progress counts as 0, giving the full
        // maximum. Example: 160/80 at progress 0.5 -> 120 ticks.
        int minimum = Math.max(0, Math.min(maximum, minimumTicks));
        double progress = Double.isNaN(normalizedPower) ? 0.0D
                : Math.max(0.0D, Math.min(1.0D, normalizedPower));
        long result = Math.round(maximum + (minimum - maximum) * progress);
        return (int) Math.max(minimum, Math.min(maximum, result));
    }
}
