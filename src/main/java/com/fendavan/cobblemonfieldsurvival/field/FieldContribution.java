/*
 * Immutable breakdown of one Pokemon's field contribution, from base and bonus terms through
 * condition multipliers to the final bonus after the team multiplier.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.List;
import java.util.UUID;

public record FieldContribution(
        UUID pokemonUuid,
        String species,
        List<String> types,
        String channel,
        FieldRole role,
        FieldPersonality personality,
        FieldAptitude aptitude,
        double rawEvolutionBase,
        double evolutionBase,
        double levelBonus,
        double rarityBonus,
        double friendshipBonus,
        double fedBonus,
        double healthyBonus,
        double restedBonus,
        double natureBonus,
        double personalityBonus,
        double potentialBeforeConditions,
        double hungerMultiplier,
        double hpMultiplier,
        double staminaMultiplier,
        double shinyMultiplier,
        double conditionedBeforeTeam,
        double teamMultiplier,
        double finalBonus) {
    public FieldContribution withTeamMultiplier(double multiplier) {
        // Passes positive infinity as the transferable cap.
        return withTeamMultiplier(multiplier, Double.POSITIVE_INFINITY);
    }

    /**
     * Returns a copy with only teamMultiplier and finalBonus changed; finalBonus is recomputed
     * from conditionedBeforeTeam rather than from the old finalBonus, so repeated calls do not
     * compound.
     */
    public FieldContribution withTeamMultiplier(double multiplier, double transferableCap) {
        double transferable = PlayerFieldEfficiencyRules.transferableContribution(
                conditionedBeforeTeam, multiplier, transferableCap);
        // Argument order must match the record components exactly: the new multiplier goes into
        // teamMultiplier and the computed value into finalBonus.
        return new FieldContribution(
                pokemonUuid, species, types, channel, role, personality, aptitude,
                rawEvolutionBase, evolutionBase, levelBonus, rarityBonus,
                friendshipBonus, fedBonus, healthyBonus, restedBonus,
                natureBonus, personalityBonus, potentialBeforeConditions, hungerMultiplier,
                hpMultiplier, staminaMultiplier, shinyMultiplier,
                conditionedBeforeTeam, multiplier, transferable);
    }
}
