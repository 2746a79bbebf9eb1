package com.fendavan.cobblemonfieldsurvival.combat;

/**
 * Pure owner-recovery and target-engagement rules.
 */
public final class FieldCombatPhaseRules {
    /** Squared owner distance beyond which an idle Pokemon follows its owner. */
    private static final double OWNER_FOLLOW_DISTANCE_SQUARED = 16.0D;

    private FieldCombatPhaseRules() {
    }

    public enum NoTarget {
        FOLLOW_OWNER,
        PRESERVE_MOVEMENT_ORDER
    }

    public enum Engagement {
        CHASE,
        /** Drop a target that could not be reached. */
        RELEASE_UNREACHABLE,
        ENGAGE
    }

    /**
     * Without a target, follows the owner only when no movement order is
     * present and the owner is far enough away.
     */
    public static NoTarget noTarget(boolean hasMovementDisposition,
                                    double ownerDistanceSquared) {
        // 16.0 squared is 4 blocks. A NaN or infinite distance counts as far away, so it triggers
        // following.
        return !hasMovementDisposition
                && finiteNonNegative(ownerDistanceSquared) > OWNER_FOLLOW_DISTANCE_SQUARED
                ? NoTarget.FOLLOW_OWNER
                : NoTarget.PRESERVE_MOVEMENT_ORDER;
    }

    public static Engagement engagement(double targetDistanceSquared,
                                        double engagementRange,
                                        boolean chaseUnreachable) {
        // A non-finite range becomes MAX_VALUE, whose square is Infinity, so every distance
        // engages. A negative range becomes 0, so only distance 0 engages.
        double range = finiteNonNegative(engagementRange);
        // Compares squared values: range 3 engages up to a squared distance of 9.
        if (finiteNonNegative(targetDistanceSquared) <= range * range) {
            return Engagement.ENGAGE;
        }
        // The unreachable flag only matters out of range. A target in range engages even when
        // flagged.
        return chaseUnreachable ? Engagement.RELEASE_UNREACHABLE : Engagement.CHASE;
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : Double.MAX_VALUE;
    }
}
