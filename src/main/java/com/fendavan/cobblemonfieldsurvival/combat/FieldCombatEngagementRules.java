/*
 * Turns a progress value into detection, cadence and radius multipliers, and takes cadence and
 * radius from the protection rules instead while guarding. Detection scales linearly with progress
 * in both modes. attackInterval then turns a cadence into a tick interval.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

import com.fendavan.cobblemonfieldsurvival.action.ProtectionActionRules;

/** Derives detection, cadence and radius multipliers for field combat. */
public final class FieldCombatEngagementRules {
    private FieldCombatEngagementRules() {
    }

    public static Multipliers multipliers(
            boolean guard,
            double progress,
            double protection,
            double searchRadius,
            double guardRadius,
            double maximumDetectionMultiplier,
            double maximumCadenceMultiplier) {
        // With a maximum of 2.0 and progress 0.5, detection is 1.5. Progress is not clamped, so
        // values outside 0..1 extrapolate.
        double detection = 1.0D + (maximumDetectionMultiplier - 1.0D) * progress;
        double cadence = guard
                ? ProtectionActionRules.cadenceMultiplier(protection)
                : 1.0D + (maximumCadenceMultiplier - 1.0D) * progress;
        // In guard mode the radius ignores both detection and searchRadius.
        double radius = guard
                ? guardRadius * ProtectionActionRules.radiusMultiplier(protection)
                : searchRadius * detection;
        return new Multipliers(detection, cadence, radius);
    }

    public static int attackInterval(int baseInterval, double cadenceMultiplier) {
        double multiplier =
                Double.isFinite(cadenceMultiplier) && cadenceMultiplier > 0.0D
                        ? cadenceMultiplier
                        : 1.0D;
        // Higher cadence shortens the interval: base 40 at cadence 2 gives 20. A non-finite or
        // non-positive cadence counts as 1, a negative base counts as 0, and the result is never
        // below 4 ticks.
        return Math.max(4, (int) Math.round(Math.max(0, baseInterval) / multiplier));
    }

    public record Multipliers(
            double detection,
            double cadence,
            double radius) {
    }
}
