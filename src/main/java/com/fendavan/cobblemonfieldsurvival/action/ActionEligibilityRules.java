/*
 * Turns a snapshot of a Pokémon's state into ELIGIBLE or a single reason why an action may not
 * run. evaluate checks conditions in a fixed priority order and returns at the first failure, so
 * when several conditions fail only the earliest is reported. eligible is a boolean shortcut over
 * evaluate.
 */
package com.fendavan.cobblemonfieldsurvival.action;

public final class ActionEligibilityRules {
    public enum Decision {
        ELIGIBLE,
        NOT_OWNED,
        NOT_SUMMONED,
        WRONG_DIMENSION,
        OUT_OF_RANGE,
        WRONG_TYPE,
        FAINTED,
        EXHAUSTED,
        SLEEPING_OR_RESTING,
        NOT_TRUSTED,
        INSUFFICIENT_STAMINA,
        COOLDOWN
    }

    public record Inputs(
            boolean owned,
            boolean summoned,
            boolean sameDimension,
            boolean inRange,
            boolean correctType,
            boolean fainted,
            boolean exhausted,
            boolean sleepingOrResting,
            boolean trusted,
            double stamina,
            double requiredStamina,
            boolean cooldownReady
    ) {
    }

    private ActionEligibilityRules() {
    }

    public static Decision evaluate(Inputs input) {
        // A missing snapshot is reported as not summoned.
        if (input == null) return Decision.NOT_SUMMONED;
        if (!input.owned()) return Decision.NOT_OWNED;
        if (!input.summoned()) return Decision.NOT_SUMMONED;
        if (!input.sameDimension()) return Decision.WRONG_DIMENSION;
        if (!input.inRange()) return Decision.OUT_OF_RANGE;
        if (!input.correctType()) return Decision.WRONG_TYPE;
        if (input.fainted()) return Decision.FAINTED;
        if (input.exhausted()) return Decision.EXHAUSTED;
        if (input.sleepingOrResting()) return Decision.SLEEPING_OR_RESTING;
        if (!input.trusted()) return Decision.NOT_TRUSTED;
        // Stamina and cost get the same cleanup as in ActionCostRules.canAfford: bad stamina reads
        // as 0, a bad cost reads as MAX_VALUE, and the comparison allows 1e-9 slack.
        double stamina = Double.isFinite(input.stamina()) ? Math.max(0.0D, input.stamina()) : 0.0D;
        double required = Double.isFinite(input.requiredStamina()) ? Math.max(0.0D, input.requiredStamina()) : Double.MAX_VALUE;
        if (stamina + 1.0E-9D < required) return Decision.INSUFFICIENT_STAMINA;
        // Cooldown is checked last, so a Pokémon that is short on stamina and also cooling down
        // reports INSUFFICIENT_STAMINA.
        return input.cooldownReady() ? Decision.ELIGIBLE : Decision.COOLDOWN;
    }

    public static boolean eligible(Inputs input) {
        return evaluate(input) == Decision.ELIGIBLE;
    }
}
