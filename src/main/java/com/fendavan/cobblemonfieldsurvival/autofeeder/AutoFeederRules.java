/*
 * Pure arithmetic for auto-feeding: plan turns fractional threshold and restore values into hunger
 * points, counts the units needed, caps them by stock and flags any shortfall.
 */
package com.fendavan.cobblemonfieldsurvival.autofeeder;

public final class AutoFeederRules {
    public record Plan(int units, int resultingHunger, boolean stillNeedsPaste) {}
    private AutoFeederRules() {}

    public static double friendshipCost(int consumedPaste, double perFeed) {
        return Math.max(0, consumedPaste) * Math.max(0D, perFeed);
    }

    public static Plan plan(int current, int maximum, double threshold,
                            double restore, int available) {
        int max = Math.max(1, maximum);
        int now = Math.max(0, Math.min(max, current));
        int target = Math.max(0, Math.min(max,
                (int) Math.round(Math.max(0D, Math.min(1D, threshold)) * max)));
        int per = Math.max(1, (int) Math.round(Math.max(0D, restore) * max));
        // Example: max 100, threshold 0.30, restore 0.10, current 12 gives target 30, per 10 and
        // required ceil(18/10)=2. With 1 available, units is 1, resulting hunger is 22, and
        // stillNeedsPaste is true.
        int required = now >= target ? 0 : Math.max(1, (int) Math.ceil((double) (target - now) / per));
        int units = Math.min(required, Math.max(0, available));
        return new Plan(units, Math.min(max, now + units * per), units < required);
    }
}
