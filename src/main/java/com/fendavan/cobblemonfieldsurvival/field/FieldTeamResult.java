/*
 * Team resolution result: base, bonus, support multiplier, final efficiency and weighted
 * contributions.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.List;

public record FieldTeamResult(
        FieldRole role,
        double playerBaseEfficiency,
        double pokemonBonus,
        double dragonSupportMultiplier,
        double finalEfficiency,
        List<FieldContribution> contributions) {
}
