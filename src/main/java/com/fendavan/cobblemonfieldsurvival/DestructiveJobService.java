/*
 * Pure static functions for tunnelling and woodcutting jobs. They pick a pickaxe tier from power
 * thresholds, turn block hardness into a stamina cost and a hit count, shorten the hit interval as
 * power grows, and scale woodcutting power by a worker's contribution. They keep no state, so they
 * can be called in any order.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.field.FieldContribution;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;

/** Pure economy rules for tunnelling and woodcutting jobs. */
public final class DestructiveJobService {
    private DestructiveJobService() {
    }

    /**
     * Thresholds are checked from iron up to netherite, and each one met overwrites the last, so
     * the last threshold met wins. Power below the iron requirement keeps the stone pickaxe.
     */
    public static TunnelToolProfile tunnelToolProfile(double power, ProgressionConfig progression) {
        String toolId = "minecraft:stone_pickaxe";
        String toolName = "stone pickaxe";
        if (power >= progression.tunnelIronRequirement()) {
            toolId = "minecraft:iron_pickaxe";
            toolName = "iron pickaxe";
        }
        if (power >= progression.tunnelDiamondRequirement()) {
            toolId = "minecraft:diamond_pickaxe";
            toolName = "diamond pickaxe";
        }
        if (power >= progression.tunnelNetheriteRequirement()) {
            toolId = "minecraft:netherite_pickaxe";
            toolName = "netherite pickaxe";
        }
        return new TunnelToolProfile(toolId, toolName);
    }

    /** Stamina cost proportional to block hardness, clamped to the given range. */
    public static double tunnelBaseStamina(double hardness, double perHardness,
            double minimum, double maximum) {
        // Negative hardness counts as zero. Example: hardness 3 at 10 per point gives 30, which a
        // maximum of 20 cuts to 20.
        return Math.max(minimum, Math.min(maximum, Math.max(0.0, hardness) * perHardness));
    }

    /** Hits needed for a block, between one and six, growing with hardness. */
    public static double tunnelHits(double hardness) {
        // Hardness below 0.2 counts as 0.2. So hardness 0 gives 0.3, raised to 1 hit; hardness 1.5
        // gives 2.25 hits; and anything at 4 or above gives 6. The result can be fractional.
        return Math.max(1.0, Math.min(6.0, Math.max(0.2, hardness) * 1.5));
    }

    /** Quickens the rhythm with power without letting terrain become instant. */
    public static int tunnelHitInterval(int configuredTicks, double actionPower) {
        // Power is floored at 0.5, so weak workers at most double the interval. Example: 20 ticks
        // at power 4 gives 5, while power 10 gives 2, raised to the minimum of 3.
        return Math.max(3, (int) Math.round(
                configuredTicks / Math.max(0.5, actionPower)));
    }

    /** Scales a worker's power by its aptitude, personality and care conditions. */
    public static double woodcuttingUtilityPower(double actionPower,
            FieldContribution contribution) {
        // With no contribution data, the power passes through unchanged.
        if (contribution == null) {
            return actionPower;
        }
        double identity = 1.0
                + contribution.aptitude().modifier()
                + contribution.personality().bonus(FieldRole.LOGGING);
        // Care is the share of potential kept after conditions. Zero or negative potential counts
        // as full care, which also avoids dividing by zero.
        double care = contribution.potentialBeforeConditions() <= 0.0
                ? 1.0
                : contribution.conditionedBeforeTeam()
                / contribution.potentialBeforeConditions();
        // Identity stays within 0.7 to 1.3 and care within 0.5 to 1.1. For example, an identity of
        // 1.5 is cut to 1.3, and a care of 0.4 is raised to 0.5, giving power times 0.65.
        return actionPower * clamp(identity, 0.7, 1.3)
                * clamp(care, 0.5, 1.1);
    }

    /** Chopping progress scaled by mastery effectiveness. */
    public static double woodcuttingProgress(WoodcuttingConfig config,
            int level, double utilityPower, double masteryEffectiveness) {
        // Negative mastery effectiveness counts as zero, which gives zero progress.
        return config.choppingPower(level, utilityPower)
                * Math.max(0.0, masteryEffectiveness);
    }

    public static double woodcuttingQuality(WoodcuttingConfig config,
            int level, double utilityPower) {
        return config.qualityChance(level, utilityPower);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record TunnelToolProfile(String toolItemId, String toolDisplayName) {
    }
}
