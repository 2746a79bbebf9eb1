package com.fendavan.cobblemonfieldsurvival.action;

/**
 * Pure per-second charging for continuous actions.
 * Amounts below the minimum charge are carried over as the remainder for the next step.
 */
public final class TimedStaminaRules {
    public record Step(double charge, double remainder) {}

    private TimedStaminaRules() {}

    public static Step accumulate(double remainder, double perSecond, double elapsedSeconds, double minimumCharge) {
        // Non-finite or negative inputs count as 0.
        double base = Double.isFinite(remainder) ? Math.max(0, remainder) : 0;
        double rate = Double.isFinite(perSecond) ? Math.max(0, perSecond) : 0;
        double seconds = Double.isFinite(elapsedSeconds) ? Math.max(0, elapsedSeconds) : 0;
        double total = base + rate * seconds;
        double minimum = Double.isFinite(minimumCharge) ? Math.max(0, minimumCharge) : 0;
        // The tolerance lets float-error shortfalls still charge. When charged, the whole total is
        // taken, not just the minimum. For example, 0.8 against minimum 1 is carried, and 1.3 next
        // second is charged.
        return total + 1.0e-12 < minimum ? new Step(0, total) : new Step(total, 0);
    }
}
