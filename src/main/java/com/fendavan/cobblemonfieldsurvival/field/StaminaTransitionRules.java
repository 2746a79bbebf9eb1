/*
 * Pure stamina rules. transition sanitises the previous, requested and maximum values into [0,
 * max] and flags the step on which stamina first reaches zero. friendshipLoss turns such a pending
 * penalty into a friendship loss amount.
 */
package com.fendavan.cobblemonfieldsurvival.field;

public final class StaminaTransitionRules {
    public static final double ZERO_EPSILON = 0.0001;

    private StaminaTransitionRules() {
    }

    public record Transition(double value, boolean newlyExhausted, boolean queuePenalty, boolean actionCaused) {
    }

    public static Transition transition(
            double previous,
            double requested,
            double maximum,
            boolean causedByAction
    ) {
        // The maximum is at least 1, and NaN or infinity falls back to 1.
        double safeMaximum = Double.isFinite(maximum) ? Math.max(1.0, maximum) : 1.0;
        // A non-finite previous value is read as full stamina.
        double safePrevious = Double.isFinite(previous) ? clamp(previous, 0.0, safeMaximum) : safeMaximum;
        // A non-finite request leaves stamina at the sanitised previous value.
        double value = Double.isFinite(requested) ? clamp(requested, 0.0, safeMaximum) : safePrevious;
        // Only the crossing counts. Previous 0.5 with request 0 gives true, while previous 0 with
        // request 0 gives false, so repeated zero writes are not penalised again. ZERO_EPSILON
        // lets 0.00005 count as zero.
        boolean newlyExhausted = value <= ZERO_EPSILON && safePrevious > ZERO_EPSILON;
        boolean exhaustedByAction = newlyExhausted && causedByAction;
        return new Transition(value, newlyExhausted, newlyExhausted, exhaustedByAction);
    }

    public static int friendshipLoss(
            boolean penaltyPending,
            boolean actionCaused,
            int zeroStaminaLoss,
            int actionExhaustionLoss
    ) {
        if (!penaltyPending) {
            return 0;
        }
        // Negative configured losses become 0. With zeroStaminaLoss 2, actionExhaustionLoss 3 and
        // actionCaused set, the result is 5.
        int loss = Math.max(0, zeroStaminaLoss);
        if (actionCaused) {
            loss += Math.max(0, actionExhaustionLoss);
        }
        return loss;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
