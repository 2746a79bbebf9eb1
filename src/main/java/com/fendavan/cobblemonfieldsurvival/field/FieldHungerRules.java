/*
 * Pure arithmetic for field hunger, with no game access. activity ranks what a Pokémon is doing.
 * ratePerMinute picks that activity's configured drain rate. drain turns a per-minute rate into
 * whole points lost in one interval, carrying the fraction forward. isHungry and
 * staminaRegenerationMultiplier compare the value with a threshold ratio. Every input is cleaned
 * first: NaN, infinite and negative numbers are treated as zero or a default.
 */
package com.fendavan.cobblemonfieldsurvival.field;

public final class FieldHungerRules {
    public enum Activity { NOT_FIELDED, FIELDED, PASSIVE_ACTIVE, FIELD_ACTION }

    public record DrainStep(int value, double remainder, int loss) {}

    private FieldHungerRules() {}

    /**
     * Priority is field action, then passive activity, then fielded, then not fielded, so a
     * Pokémon doing an action while fielded counts as FIELD_ACTION.
     */
    public static Activity activity(boolean fielded, boolean passiveActive, boolean fieldActionActive) {
        if (fieldActionActive) return Activity.FIELD_ACTION;
        if (passiveActive) return Activity.PASSIVE_ACTIVE;
        return fielded ? Activity.FIELDED : Activity.NOT_FIELDED;
    }

    public static double ratePerMinute(Activity activity, double notFielded, double fielded,
                                       double passive, double action) {
        // A null activity is treated as NOT_FIELDED, and a non-finite or negative rate becomes 0.
        return nonNegativeFinite(switch (activity == null ? Activity.NOT_FIELDED : activity) {
            case NOT_FIELDED -> notFielded;
            case FIELDED -> fielded;
            case PASSIVE_ACTIVE -> passive;
            case FIELD_ACTION -> action;
        });
    }

    /**
     * Example: a rate of 3 per minute at 60 intervals adds 0.05 per step, so a point is lost about
     * every 20 steps. The remainder carries the fraction between calls.
     */
    public static DrainStep drain(int current, double remainder, double ratePerMinute,
                                  double intervalsPerMinute) {
        int boundedCurrent = Math.max(0, Math.min(FieldHungerAccess.MAXIMUM, current));
        double safeRemainder = finite(remainder) && remainder >= 0.0D ? remainder : 0.0D;
        double divisor = finite(intervalsPerMinute) && intervalsPerMinute > 0.0D ? intervalsPerMinute : 60.0D;
        double safeRate = nonNegativeFinite(ratePerMinute);
        double accumulated = safeRemainder + (safeRate / divisor);
        // The tiny epsilon lets a float sum such as 0.9999999999 still count as one point.
        int requestedLoss = (int) Math.floor(accumulated + 0.000000001D);
        // The loss is capped at the current value, but the remainder below subtracts the requested
        // loss. A Pokémon already at 0 therefore does not build up an ever-growing remainder.
        int actualLoss = Math.min(boundedCurrent, Math.max(0, requestedLoss));
        return new DrainStep(boundedCurrent - actualLoss,
                Math.max(0.0D, accumulated - requestedLoss), actualLoss);
    }

    public static boolean isHungry(int current, double thresholdRatio) {
        double threshold = finite(thresholdRatio) ? Math.max(0.0D, Math.min(1.0D, thresholdRatio)) : 0.0D;
        // Example: a threshold of 0.3 makes any value below 30 hungry. A non-finite ratio becomes
        // 0, so nothing is hungry.
        return Math.max(0, Math.min(FieldHungerAccess.MAXIMUM, current)) < threshold * FieldHungerAccess.MAXIMUM;
    }

    public static double staminaRegenerationMultiplier(int current, double thresholdRatio,
                                                       double hungryMultiplier) {
        if (!isHungry(current, thresholdRatio)) return 1.0D;
        // Not hungry gives 1.0. When hungry, a negative multiplier becomes 0 and a non-finite one
        // becomes 1.0.
        return finite(hungryMultiplier) ? Math.max(0.0D, hungryMultiplier) : 1.0D;
    }

    private static boolean finite(double value) { return !Double.isNaN(value) && !Double.isInfinite(value); }

    private static double nonNegativeFinite(double value) {
        return finite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
