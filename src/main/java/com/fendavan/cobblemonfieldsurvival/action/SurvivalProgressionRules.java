/*
 * Derives a Pokémon's action power, stamina multiplier and cost multiplier from its level,
 * evolution and rarity factors, a shiny flag and configured curves. Level maps linearly between
 * each curve's minimum and maximum. Evolution and rarity multiply action power in full, but affect
 * stamina only through a configured strength. The cost multiplier falls as action power rises and
 * is bounded below by a configured floor.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import com.fendavan.cobblemonfieldsurvival.ProgressionConfig;

/** Pure level/evolution/rarity action-power and stamina-cost curves. */
public final class SurvivalProgressionRules {
    private SurvivalProgressionRules() {}

    /**
     * Snapshot of the configured curve endpoints and strengths, so profile needs no access to the
     * config.
     */
    public record Curves(double levelMinimum, double levelMaximum, double staminaLevelMinimum,
                         double staminaLevelMaximum, double staminaEvolutionStrength,
                         double staminaRarityStrength, double staminaCostMinimum,
                         double staminaCostPower) {
        public static Curves from(ProgressionConfig c) {
            return new Curves(c.levelMinimumMultiplier(), c.levelMaximumMultiplier(),
                    c.staminaLevelMinimumMultiplier(), c.staminaLevelMaximumMultiplier(),
                    c.staminaEvolutionStrength(), c.staminaRarityStrength(),
                    c.staminaCostMinimumMultiplier(), c.staminaCostPower());
        }
    }

    public record Profile(double actionPower, double staminaMultiplier,
                           double costMultiplier) {}

    public static Profile profile(boolean enabled, int level, double evolution, double rarity,
                                  boolean shiny, Curves curves) {
        // Disabled progression gives a neutral profile of all ones.
        if (!enabled) return new Profile(1, 1, 1);
        // Level is clamped to 1-100 and mapped to 0.0-1.0; for example, level 50 gives 49/99 ≈
        // 0.495.
        double ratio = (Math.max(1, Math.min(100, level)) - 1) / 99.0;
        double levelAction = interpolate(curves.levelMinimum(), curves.levelMaximum(), ratio);
        double levelStamina = interpolate(curves.staminaLevelMinimum(), curves.staminaLevelMaximum(), ratio);
        // Being shiny adds a flat 10% to action power only.
        double action = levelAction * evolution * rarity * (shiny ? 1.1 : 1.0);
        // Strength 0 ignores evolution and strength 1 applies it in full; for example, evolution
        // 1.5 with strength 0.5 gives a factor of 1.25.
        double stamina = levelStamina
                * (1 + (evolution - 1) * curves.staminaEvolutionStrength())
                * (1 + (rarity - 1) * curves.staminaRarityStrength());
        // Cost is 1 / action^power, capped at 1 (action below 1 counts as 1) and floored at the
        // minimum; action 4 with power 0.5 gives 0.5.
        double cost = Math.max(curves.staminaCostMinimum(),
                Math.min(1, 1 / Math.pow(Math.max(1, action), curves.staminaCostPower())));
        return new Profile(action, stamina, cost);
    }

    private static double interpolate(double min, double max, double ratio) {
        return min + (max - min) * ratio;
    }
}
