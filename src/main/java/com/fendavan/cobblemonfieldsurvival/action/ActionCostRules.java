/*
 * Pure stamina-cost arithmetic in which every input passes through finiteNonNegative, so negative
 * values become zero and NaN or infinite values fall back to a default chosen per parameter. cost
 * multiplies a base by any number of factors, and batch and combat are wrappers around it.
 * withPoolFloor raises a result to a minimum share of the stamina pool, and canAfford compares
 * stamina with a cost using a small tolerance.
 */
package com.fendavan.cobblemonfieldsurvival.action;

public final class ActionCostRules {
    private ActionCostRules() {
    }

    public static double progressionMultiplier(double actionPower, double minimumMultiplier, double powerExponent) {
        double power = finiteNonNegative(actionPower, 1.0D);
        power = Math.max(1.0D, power);
        double minimum = clamp(finiteNonNegative(minimumMultiplier, 0.0D), 0.0D, 1.0D);
        double exponent = finiteNonNegative(powerExponent, 0.0D);
        // Cost shrinks as power grows: power 4 with exponent 0.5 gives 1/2, clamped between the
        // minimum and 1. Power below 1 is raised to 1, so the multiplier never exceeds 1.
        return Math.max(minimum, Math.min(1.0D, 1.0D / Math.pow(power, exponent)));
    }

    public static double cost(boolean staminaEnabled, double baseCost, double... multipliers) {
        if (!staminaEnabled) {
            return 0.0D;
        }
        double result = finiteNonNegative(baseCost, 0.0D);
        for (double multiplier : multipliers) {
            result *= finiteNonNegative(multiplier, 0.0D);
        }
        // A product that overflows to infinity yields 0, not a huge cost.
        return Double.isFinite(result) ? Math.max(0.0D, result) : 0.0D;
    }

    public static double batch(boolean staminaEnabled, double perItem, int itemCount, double... multipliers) {
        // Item counts below 1 count as one item, and the extra multipliers are first folded into
        // one sanitized product.
        return cost(staminaEnabled, perItem, Math.max(1, itemCount), product(multipliers));
    }

    public static double combat(double baseCost, double generalMultiplier, boolean fightingStyle, double fightingMultiplier) {
        return cost(true, baseCost, generalMultiplier, fightingStyle ? fightingMultiplier : 1.0D);
    }

    public static double withPoolFloor(boolean staminaEnabled, double calculatedCost, double maximumStamina, double minimumShare) {
        if (!staminaEnabled) {
            return 0.0D;
        }
        double calculated = finiteNonNegative(calculatedCost, 0.0D);
        double maximum = finiteNonNegative(maximumStamina, 0.0D);
        double share = clamp(finiteNonNegative(minimumShare, 0.0D), 0.0D, 1.0D);
        // Example: a maximum of 100 with share 0.05 gives a floor of 5, so a calculated cost of 2
        // becomes 5.
        return Math.max(calculated, maximum * share);
    }

    public static boolean canAfford(double stamina, double cost) {
        double available = finiteNonNegative(stamina, 0.0D);
        // A non-finite cost becomes MAX_VALUE, so it is effectively unaffordable. The 1e-9 slack
        // lets stamina that equals the cost up to rounding pass.
        double required = finiteNonNegative(cost, Double.MAX_VALUE);
        return available + 1.0E-9D >= required;
    }

    private static double product(double... values) {
        double result = 1.0D;
        for (double value : values) {
            result *= finiteNonNegative(value, 0.0D);
        }
        return result;
    }

    private static double finiteNonNegative(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : fallback;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
