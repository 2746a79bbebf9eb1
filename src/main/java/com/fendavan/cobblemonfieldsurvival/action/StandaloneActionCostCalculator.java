/*
 * Computes the stamina a Pokémon pays for a standalone action. The base cost is first scaled by
 * the Pokémon's progression-derived action power. It is then scaled by a type multiplier when the
 * Pokémon holds the expected type only as a secondary type, and finally by mastery. withPoolFloor
 * separately applies a minimum that depends on the Pokémon's stamina pool.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import com.fendavan.cobblemonfieldsurvival.ProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;

/** Applies level/evolution/rarity action-power and stamina-cost curves to standalone action costs. */
public final class StandaloneActionCostCalculator {
    private StandaloneActionCostCalculator() {}

    /**
     * Reads the current progression config on every call and passes the action power, minimum
     * multiplier and power exponent to ActionCostRules.
     */
    public static double effective(Object pokemon, double baseCost, boolean staminaEnabled) {
        ProgressionConfig progression = ProgressionConfig.get();
        double multiplier = ActionCostRules.progressionMultiplier(progression.actionPower(pokemon),
                progression.staminaCostMinimumMultiplier(), progression.staminaCostPower());
        return ActionCostRules.cost(staminaEnabled, baseCost, multiplier);
    }

    public static double action(Object pokemon, String action, String expectedType,
                                double baseCost, double secondaryMultiplier, double masteryMultiplier,
                                boolean staminaEnabled) throws Exception {
        // The steps run in a fixed order: progression scaling, then the type multiplier, then
        // mastery. Mastery is clamped to at least 0, so a negative mastery value gives zero cost
        // rather than a negative one.
        double cost = effective(pokemon, baseCost, staminaEnabled);
        cost *= StandaloneActionTypeRules.staminaTypeMultiplier(action,
                CobblemonFieldAccess.types(pokemon), expectedType, secondaryMultiplier);
        return cost * Math.max(0.0, masteryMultiplier);
    }

    public static double withPoolFloor(Object pokemon, double calculated, double configuredMinimum,
                                       boolean staminaEnabled) {
        // The floor combines the Pokémon's maximum stamina with the configured minimum.
        return ActionCostRules.withPoolFloor(staminaEnabled, calculated,
                PokemonStaminaAccess.maximum(pokemon), configuredMinimum);
    }
}
