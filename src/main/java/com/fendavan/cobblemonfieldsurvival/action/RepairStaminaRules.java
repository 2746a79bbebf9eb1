/*
 * Computes repair stamina: the cost per durability point falls with smithing skill, and one cycle
 * repairs at most cycleSize points.
 */
package com.fendavan.cobblemonfieldsurvival.action;

/** Scales repair stamina cost while leaving durability restoration and cycle limits unchanged. */
public final class RepairStaminaRules {

    private RepairStaminaRules() {
    }

    public static double costPerDurability(double normalizedSmithing) {
        double safe = Double.isFinite(normalizedSmithing)
                ? Math.max(0.0, Math.min(1.0, normalizedSmithing))
                : 0.0;
        // Falls linearly from 2.0 at skill 0 to 0.5 at skill 1, and a non-finite skill costs 2.0.
        return 2.0 + (-1.5) * safe;
    }

    public static int plannedDurability(int missingDurability, int cycleSize) {
        // Missing 30 points with cycle size 10 plans 10 points, which costs 5.0 stamina at skill
        // 1.
        return Math.min(Math.max(0, missingDurability), Math.max(1, cycleSize));
    }

    public static double cycleCost(int missingDurability, int cycleSize, double normalizedSmithing) {
        return plannedDurability(missingDurability, cycleSize)
                * costPerDurability(normalizedSmithing);
    }

}
