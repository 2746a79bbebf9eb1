package com.fendavan.cobblemonfieldsurvival.field;

/** Shared scaling formulas for passive values. */
public final class PassiveValueRules {
    private PassiveValueRules() {}

    /** Maps action power to a progress value clamped to 0..1. */
    public static double progress(double actionPower) {
        if (!Double.isFinite(actionPower)) return 0D;
        // Power 0.6 maps to 0 and 3.35 to 1; 1.975 gives 0.5. Non-finite input gives 0.
        return Math.max(0D, Math.min(1D, (actionPower - 0.6D) / 2.75D));
    }

    public static double between(double minimum, double maximum, double progress) {
        // Progress is clamped to 0..1 and NaN becomes 0. Example: between(10, 30, 0.25) = 15.
        double p = Double.isFinite(progress) ? Math.max(0D, Math.min(1D, progress)) : 0D;
        return minimum + (maximum - minimum) * p;
    }
}
