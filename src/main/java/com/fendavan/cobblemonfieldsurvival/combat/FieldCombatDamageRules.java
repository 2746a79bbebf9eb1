/*
 * Multiplies level-based base damage by an optional fighting-style multiplier and by an interval
 * scale, guarding each factor against NaN, infinity and negative values.
 */
package com.fendavan.cobblemonfieldsurvival.combat;

/** Computes field Pokémon attack damage from level, type multiplier and interval scale. */
public final class FieldCombatDamageRules {
    private FieldCombatDamageRules() {
    }

    public static double damage(
            int level,
            boolean fightingStyle,
            double fightingMultiplier,
            double intervalScale) {
        // A non-finite fighting multiplier counts as 1, while a non-finite interval scale counts
        // as 0, which gives no damage.
        double typeMultiplier = fightingStyle ? finiteNonNegative(fightingMultiplier, 1.0D) : 1.0D;
        return FieldCombatProfiles.damageForLevel(level)
                * typeMultiplier
                * finiteNonNegative(intervalScale, 0.0D);
    }

    public static double streamIntervalScale(int damageIntervalTicks) {
        // Converts ticks to seconds with a one-tick floor: 10 ticks gives 0.5, and 0 gives 0.05.
        return Math.max(1, damageIntervalTicks) / 20.0D;
    }

    private static double finiteNonNegative(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : fallback;
    }
}
