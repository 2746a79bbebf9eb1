package com.fendavan.cobblemonfieldsurvival.action;

/**
 * Framework-free validation shared by long-running field loops. Checks run in a fixed order:
 * owner, summon state, dimension, fainting, exhaustion, then the task target.
 */
public final class JobLifecycleRules {

    /**
     * Declared in the same order as the checks in evaluate; CONTINUE only when every check passes.
     */
    public enum Decision {
        CONTINUE,
        OWNER_UNAVAILABLE,
        RECALLED,
        WRONG_DIMENSION,
        FAINTED,
        EXHAUSTED,
        TARGET_INVALID
    }

    public record State(
            boolean ownerAvailable,
            boolean summoned,
            boolean sameDimension,
            boolean fainted,
            boolean exhausted,
            boolean targetValid
    ) {
    }

    private JobLifecycleRules() {
    }

    /**
     * The first failing check wins, so a fainted Pokemon in another dimension reports
     * WRONG_DIMENSION. A null state counts as the owner being unavailable. The target is checked
     * last, only once the Pokemon itself can still work.
     */
    public static Decision evaluate(State state) {
        if (state == null || !state.ownerAvailable()) {
            return Decision.OWNER_UNAVAILABLE;
        }
        if (!state.summoned()) {
            return Decision.RECALLED;
        }
        if (!state.sameDimension()) {
            return Decision.WRONG_DIMENSION;
        }
        if (state.fainted()) {
            return Decision.FAINTED;
        }
        if (state.exhausted()) {
            return Decision.EXHAUSTED;
        }
        return state.targetValid() ? Decision.CONTINUE : Decision.TARGET_INVALID;
    }

    /** Compares the squared distance against the squared leash length. */
    public static boolean withinOwnerLeash(double squaredDistance, double maximumDistance) {
        return squaredDistance <= maximumDistance * maximumDistance;
    }

}
