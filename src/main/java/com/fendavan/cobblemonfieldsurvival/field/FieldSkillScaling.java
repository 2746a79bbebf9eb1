/*
 * Forwards individual normalization and scaling calls to IndividualFieldSkillScaling. team
 * resolves the player's whole team for a role with FieldTeamResolver and normalizes its total
 * Pokémon bonus. The shiny rules apply when any contributor is a shiny member of the player's
 * party.
 */
package com.fendavan.cobblemonfieldsurvival.field;

/** Shared scaling for Pokémon Field skill bonuses. */
public final class FieldSkillScaling {
    public static final double REFERENCE_CONTRIBUTION = 1.50D;
    public static final double DEFAULT_SHINY_OVER_CAP = 1.25D;

    private FieldSkillScaling() {}

    public static double normalize(double rawContribution, boolean shiny) {
        return IndividualFieldSkillScaling.normalize(rawContribution, shiny);
    }

    public static double normalize(double rawContribution, boolean shiny, double shinyCeiling) {
        return IndividualFieldSkillScaling.normalize(rawContribution, shiny, shinyCeiling);
    }

    public static double individual(Object pokemon, FieldRole role, long gameTime) {
        return IndividualFieldSkillScaling.individual(pokemon, role, gameTime);
    }

    public static double team(Object player, FieldRole role, long gameTime) {
        FieldTeamResult result = new FieldTeamResolver().resolve(player, role, gameTime);
        // Each contribution triggers its own scan of the party, matched by UUID.
        boolean shiny = result.contributions().stream().anyMatch(contribution -> shinyByUuid(player, contribution));
        return normalize(result.pokemonBonus(), shiny);
    }

    /** The range is ignored; this resolves the team exactly like the three-argument overload. */
    public static double team(Object player, FieldRole role, long gameTime,
                              double range) {
        return team(player, role, gameTime);
    }

    public static double scale(double normalizedSkill, double minimum, double normalMaximum) {
        return IndividualFieldSkillScaling.scale(normalizedSkill, minimum, normalMaximum);
    }

    public static double scale(double normalizedSkill, double minimum, double normalMaximum,
                               double shinyMaximum) {
        return IndividualFieldSkillScaling.scale(normalizedSkill, minimum, normalMaximum, shinyMaximum);
    }

    /**
     * Any failure while reading the party counts as not shiny.
     */
    private static boolean shinyByUuid(Object player, FieldContribution contribution) {
        try {
            for (Object pokemon : CobblemonFieldAccess.playerParty(player)) {
                if (CobblemonFieldAccess.uuid(pokemon).equals(contribution.pokemonUuid())) {
                    return CobblemonFieldAccess.shiny(pokemon);
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
