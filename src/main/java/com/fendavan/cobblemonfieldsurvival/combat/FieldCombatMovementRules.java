package com.fendavan.cobblemonfieldsurvival.combat;

/**
 * Pure movement/control rules: whether combat or owner-follow owns movement,
 * and how long a chase may continue without measurable closure.
 */
public final class FieldCombatMovementRules {
    private FieldCombatMovementRules() {
    }

    public record ChaseProgress(long startedTick, double bestDistance, boolean unreachable) {
    }

    /** Attack and Protect are combat actions. */
    public static boolean isCombatAction(String action) {
        return "attack".equals(action)
                || "protect".equals(action);
    }

    /** Non-combat actions own movement; combat actions own it only with a target. */
    public static boolean foregroundOwnsMovement(String action, boolean hasTarget) {
        // A null action never owns movement. Attack or Protect without a target leaves movement to
        // owner-follow.
        return action != null && (!isCombatAction(action) || hasTarget);
    }

    /**
     * Owner-follow is locked while going to a ping, in Stay mode, while the
     * foreground action owns movement, or while another navigation job runs.
     */
    public static boolean ownerFollowLocked(boolean goingToPing,
            String movementMode,
            String action,
            boolean hasTarget,
            boolean otherNavigationJob) {
        if (goingToPing || "stay".equals(movementMode)) {
            return true;
        }
        if (foregroundOwnsMovement(action, hasTarget)) {
            return true;
        }
        return otherNavigationJob;
    }

    /**
     * Restarts the chase epoch on real closure. Movement smaller than the
     * required closure counts as no progress, so the chase times out.
     */
    public static ChaseProgress trackChase(long tick,
            long startedTick,
            double bestDistance,
            double actualDistance,
            int timeoutTicks) {
        // Closure must beat the best distance by more than 0.35 blocks. From best 5.0, 4.7 is no
        // progress (4.7 + 0.35 = 5.05), but 4.6 restarts the epoch (4.95 < 5.0).
        final double requiredClosure = 0.35;
        // Zero marks "no epoch", so a real start tick of 0 is indistinguishable and always
        // restarts.
        if (startedTick == 0L || actualDistance + requiredClosure < bestDistance) {
            return new ChaseProgress(tick, actualDistance, false);
        }
        // Started 100 with timeout 60 becomes unreachable from tick 160. A timeout of 0 or less
        // marks the first non-closing tick unreachable.
        return new ChaseProgress(startedTick, bestDistance,
                tick - startedTick >= timeoutTicks);
    }
}
