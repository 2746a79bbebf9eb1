package com.fendavan.cobblemonfieldsurvival.field;

/** Pure rules for Fighting Field Skill support. */
public final class FightingSupportRules {
    private FightingSupportRules() {
    }

    /** Damage that bypasses invulnerability is left unscaled. */
    public static boolean shouldScaleDamage(boolean bypassesInvulnerability) {
        return !bypassesInvulnerability;
    }

    /** Scales an already-normalized Field contribution into the configured range. */
    public static double support(
            double normalizedProtection,
            double minimum,
            double normalMaximum,
            double shinyMaximum) {
        // NaN, infinite or non-positive protection yields 0, not the configured minimum.
        if (!Double.isFinite(normalizedProtection) || normalizedProtection <= 0.0D) {
            return 0.0D;
        }
        return FieldSkillScaling.scale(normalizedProtection, minimum, normalMaximum, shinyMaximum);
    }

    /** Adds non-negative support while guaranteeing damage is never a negative number. */
    public static double outgoing(double base, double support) {
        // Negative support counts as zero, so support can never lower outgoing damage.
        return Math.max(0.0D, base + Math.max(0.0D, support));
    }

    /** Subtracts non-negative protection while guaranteeing damage is never negative. */
    public static double incoming(double base, double support) {
        // For example, base 4 with protection 6 yields 0 rather than -2.
        return Math.max(0.0D, base - Math.max(0.0D, support));
    }
}
