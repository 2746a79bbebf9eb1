/*
 * Computes a Dragon support value from a Pokemon's level, friendship and condition, always
 * returned within 0 to dragonSupportMaximum.
 */
package com.fendavan.cobblemonfieldsurvival.field;

public final class DragonSupportRules {
    private DragonSupportRules() {
    }

    public static double calculate(
            int level,
            int friendship,
            double hungerRatio,
            double hpRatio,
            double staminaRatio,
            boolean rested,
            boolean shiny,
            FieldProgressionConfig config) {
        // Level is clamped to 1..100 and friendship to 0..255, so level 1 adds no per-level term
        // and friendship 255 adds the full friendship maximum.
        int safeLevel = Math.max(1, Math.min(100, level));
        int safeFriendship = Math.max(0, Math.min(255, friendship));
        double support = config.dragonSupportBase
                + (safeLevel - 1) * config.dragonSupportPerLevel
                + (((double) safeFriendship / 255.0) * config.dragonSupportFriendshipMaximum);

        if (hungerRatio >= config.fedThreshold) {
            support += config.dragonSupportFedBonus;
        }
        if (rested) {
            support += config.dragonSupportRestedBonus;
        }
        // The hungry multiplier comes after the fed and rested bonuses, so it scales them too.
        if (hungerRatio < config.hungryThreshold) {
            support *= config.hungryBonusMultiplier;
        }

        // HP and stamina each scale between their minimum multiplier and 1: with a minimum of 0.5
        // and hpRatio 0.4, the factor is 0.7.
        support *= config.minimumHpMultiplier + (1.0 - config.minimumHpMultiplier) * clamp01(hpRatio);
        support *= config.minimumStaminaMultiplier + (1.0 - config.minimumStaminaMultiplier) * clamp01(staminaRatio);
        if (shiny) {
            support *= config.shinyMultiplier;
        }

        return Math.max(0.0, Math.min(config.dragonSupportMaximum, support));
    }

    private static double clamp01(double value) {
        // NaN or infinite ratios count as 0, the weakest condition.
        return Double.isFinite(value)
                ? Math.max(0.0, Math.min(1.0, value))
                : 0.0;
    }
}
