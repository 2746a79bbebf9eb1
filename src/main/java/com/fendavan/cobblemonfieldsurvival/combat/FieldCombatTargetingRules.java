/*
 * Decides which candidate a guarding Pokemon should attack and whether it keeps its current
 * target. T is the caller's own entity type. selectGuard makes two passes over the list: first it
 * takes any eligible retaliator in list order, then the closest threat by weighted score.
 * Non-finite distances count as Double.MAX_VALUE, so they fail any finite radius.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

import java.util.List;

/**
 * Pure target-selection and target-retention rules.
 */
public final class FieldCombatTargetingRules {
    private FieldCombatTargetingRules() {
    }

    public record Candidate<T>(T value,
                               double distanceSquared,
                               boolean valid,
                               boolean visible,
                               boolean hostile,
                               boolean attackingOwner,
                               boolean retaliator) {
    }

    /** A target is kept only while valid, within leash and engagement radius, and visible. */
    public static boolean canRetain(boolean valid, boolean withinLeash,
                                    boolean withinEngagementRadius,
                                    boolean visible) {
        return valid && withinLeash && withinEngagementRadius && visible;
    }

    /**
     * Picks the first eligible retaliator; otherwise the nearest eligible
     * owner attacker or hostile, with owner attackers weighted closer.
     * Ties keep the earlier candidate.
     */
    public static <T> T selectGuard(List<Candidate<T>> candidates,
                                    double radiusSquared) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        // A NaN or infinite radius becomes Double.MAX_VALUE, and a negative radius becomes 0,
        // which admits only candidates at distance 0.
        double boundedRadius = finiteNonNegative(radiusSquared);
        for (Candidate<T> candidate : candidates) {
            if (eligible(candidate, boundedRadius) && candidate.retaliator()) {
                return candidate.value();
            }
        }

        T best = null;
        // bestScore starts at the radius and the comparison is strict, so a hostile exactly at the
        // radius is not picked. Example: radius 100, a hostile at 36 and an owner attacker at 100.
        // The attacker scores 25, beats 36 and is chosen.
        double bestScore = boundedRadius;
        for (Candidate<T> candidate : candidates) {
            if (!eligible(candidate, boundedRadius)) {
                continue;
            }
            boolean threat = candidate.attackingOwner() || candidate.hostile();
            if (!threat) {
                continue;
            }
            // Quartering the squared distance is the same as halving the real distance.
            double score = candidate.attackingOwner()
                    ? candidate.distanceSquared() * 0.25D
                    : candidate.distanceSquared();
            if (score < bestScore) {
                best = candidate.value();
                bestScore = score;
            }
        }
        return best;
    }

    private static boolean eligible(Candidate<?> candidate, double radiusSquared) {
        return candidate != null
                && candidate.value() != null
                && candidate.valid()
                && candidate.visible()
                && finiteNonNegative(candidate.distanceSquared()) <= radiusSquared;
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : Double.MAX_VALUE;
    }
}
