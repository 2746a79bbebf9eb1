/*
 * Picks one status by fixed priority: overdosed, fainted, exhausted (split by resting), resting,
 * sleeping and hungry come first, then stamina-based states decide. blocksFieldActions marks the
 * six exhaustion, rest and incapacity statuses as preventing field actions. Null inputs resolve to
 * READY.
 */
package com.fendavan.cobblemonfieldsurvival.field;

/**
 * Resolves the player-facing field status from survival inputs.
 */
public final class SurvivalStatusRules {
    public enum Status {
        OVERDOSED,
        FAINTED,
        EXHAUSTED_RESTING,
        EXHAUSTED,
        RESTING,
        SLEEPING,
        HUNGRY,
        RESTED,
        LOW_STAMINA,
        READY
    }

    public record Inputs(
            boolean overdosed,
            boolean fainted,
            boolean exhausted,
            boolean resting,
            boolean sleeping,
            boolean hungry,
            boolean rested,
            double staminaRatio,
            double automaticRestThreshold
    ) {
    }

    private SurvivalStatusRules() {
    }

    public static Status resolve(Inputs inputs) {
        if (inputs == null) {
            return Status.READY;
        }
        if (inputs.overdosed()) {
            return Status.OVERDOSED;
        }
        if (inputs.fainted()) {
            return Status.FAINTED;
        }
        if (inputs.exhausted()) {
            // Exhaustion outranks every state below it, and resting only chooses which exhausted
            // variant is returned.
            return inputs.resting() ? Status.EXHAUSTED_RESTING : Status.EXHAUSTED;
        }
        if (inputs.resting()) {
            return Status.RESTING;
        }
        if (inputs.sleeping()) {
            return Status.SLEEPING;
        }
        if (inputs.hungry()) {
            return Status.HUNGRY;
        }
        // A non-finite ratio is treated as 0, which falls through to LOW_STAMINA.
        double ratio = Double.isFinite(inputs.staminaRatio())
                ? Math.max(0.0, Math.min(1.0, inputs.staminaRatio()))
                : 0.0;
        // Below 60% stamina overrides Rested: ratio 0.5 with rested set gives LOW_STAMINA.
        if (ratio < 0.60) {
            return Status.LOW_STAMINA;
        }
        if (inputs.rested()) {
            return Status.RESTED;
        }
        // The automatic-rest threshold only matters at or above 0.60 and when not rested. With
        // threshold 0.7, ratio 0.65 gives LOW_STAMINA, ratio 0.7 also gives LOW_STAMINA, and ratio
        // 0.75 gives READY. A non-finite threshold becomes 0.
        double threshold = Double.isFinite(inputs.automaticRestThreshold())
                ? Math.max(0.0, Math.min(1.0, inputs.automaticRestThreshold()))
                : 0.0;
        return ratio <= threshold ? Status.LOW_STAMINA : Status.READY;
    }

    /**
     * HUNGRY, RESTED, LOW_STAMINA and READY still allow field actions.
     */
    public static boolean blocksFieldActions(Status status) {
        return status == Status.OVERDOSED
                || status == Status.FAINTED
                || status == Status.EXHAUSTED
                || status == Status.EXHAUSTED_RESTING
                || status == Status.RESTING
                || status == Status.SLEEPING;
    }
}
