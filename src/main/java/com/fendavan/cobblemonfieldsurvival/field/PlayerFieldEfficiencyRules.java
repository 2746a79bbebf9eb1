/*
 * Stateless arithmetic that caps Pokémon field bonuses. One method caps a single Pokémon's
 * contribution and scales it by rank. Another keeps the summed Pokémon bonus within the room the
 * player's base bonus leaves under a maximum. commander() passes its input through that cap both
 * before and after amplification, and reports the support as used only when the capped bonus
 * actually grew.
 */
package com.fendavan.cobblemonfieldsurvival.field;

/**
 * Server field-role policy: per-Pok\u00E9mon and global caps on field bonuses,
 * and Primary Pok\u00E9mon Commander amplification.
 */
public final class PlayerFieldEfficiencyRules {
    private PlayerFieldEfficiencyRules() {}

    public static double transferableContribution(double individual, double rankMultiplier, double perPokemonCap) {
        // A negative cap counts as zero. Example: individual 0.35, cap 0.2 and rank 1.5 give 0.2 ×
        // 1.5 = 0.3.
        double cappedIndividual = Math.max(0.0, Math.min(Math.max(0.0, perPokemonCap), individual));
        return cappedIndividual * Math.max(0.0, rankMultiplier);
    }

    public static double pokemonBonus(double uncappedBonus, double playerBase, double maximumTotal) {
        // The room is maximumTotal minus playerBase. Example: base 0.4, maximum 1.0 and an
        // uncapped 0.8 give 0.6; a base at or above the maximum gives 0.
        return Math.max(0.0, Math.min(Math.max(0.0, uncappedBonus),
                Math.max(0.0, maximumTotal - playerBase)));
    }

    public static CommanderResult commander(double specialistBonus, double primaryBonus,
            double support, double playerBase, double maximumTotal) {
        double before = pokemonBonus(specialistBonus, playerBase, maximumTotal);
        double amplified = specialistBonus + Math.max(0.0, primaryBonus) * Math.max(0.0, support);
        double after = pokemonBonus(amplified, playerBase, maximumTotal);
        // If the specialist bonus already fills the room, amplification cannot raise the capped
        // value, so appliedSupport is 0.
        return new CommanderResult(after, after > before ? support : 0.0);
    }

    public record CommanderResult(double pokemonBonus, double appliedSupport) {
        public boolean providesBenefit() { return appliedSupport > 0.0; }
    }
}
