package com.fendavan.cobblemonfieldsurvival.field;

/**
 * Normalizes Cobblemon Field Skill contributions against a fixed reference contribution.
 *
 * <p>Normal Pokémon are capped at normalized skill {@code 1.0}; shiny Pokémon may exceed it up to
 * a capped ceiling.</p>
 */
public final class IndividualFieldSkillScaling {
    /** Contribution that maps to 100% normalized Field Skill. */
    public static final double REFERENCE_CONTRIBUTION = 1.50D;
    /** Default shiny ceiling, expressed as a multiplier of normalized skill. */
    public static final double DEFAULT_SHINY_OVER_CAP = 1.25D;

    private IndividualFieldSkillScaling() {
    }

    public static double normalize(double rawContribution, boolean shiny) {
        return normalize(rawContribution, shiny, DEFAULT_SHINY_OVER_CAP);
    }

    /** Normalizes with a caller-selected Shiny over-cap expressed as a multiplier, e.g. 1.25 for 125%. */
    public static double normalize(double rawContribution, boolean shiny, double shinyCeiling) {
        // NaN, infinite or non-positive input normalizes to 0.
        if (!Double.isFinite(rawContribution) || rawContribution <= 0.0D) {
            return 0.0D;
        }
        // The shiny ceiling is never below 1. A non-finite ceiling falls back to 1.25.
        double ceiling = shiny ? Math.max(1.0D, finiteOr(shinyCeiling, DEFAULT_SHINY_OVER_CAP)) : 1.0D;
        // For example, a raw 0.75 gives 0.5. A raw 3.0 gives 1.0 for a normal Pokémon and 1.25 for
        // a shiny.
        return Math.min(rawContribution / REFERENCE_CONTRIBUTION, ceiling);
    }

    public static double individual(Object pokemon, FieldRole role, long gameTime) {
        FieldContribution contribution = ProfessionEngine.contribution(pokemon, role, gameTime);
        if (contribution == null) {
            return 0.0D;
        }
        // Uses the conditioned value before team weighting. A failed shiny lookup counts as not
        // shiny.
        return normalize(contribution.conditionedBeforeTeam(), shiny(pokemon));
    }

    public static double scale(double normalizedSkill, double minimum, double normalMaximum) {
        // With no separate shiny maximum, any over-cap skill yields normalMaximum.
        return scale(normalizedSkill, minimum, normalMaximum, normalMaximum);
    }

    public static double scale(
            double normalizedSkill, double minimum, double normalMaximum, double shinyMaximum) {
        // Skill is clamped to [0, 1.25] whatever ceiling normalize used. Skill 0 gives minimum,
        // not 0.
        double skill = Math.max(0.0D, Math.min(DEFAULT_SHINY_OVER_CAP, finiteOr(normalizedSkill, 0.0D)));
        if (skill <= 1.0D) {
            return minimum + (normalMaximum - minimum) * skill;
        }
        // Skill 1.125 lands halfway between normalMaximum and shinyMaximum.
        double overcapRatio = (skill - 1.0D) / (DEFAULT_SHINY_OVER_CAP - 1.0D);
        return normalMaximum + (shinyMaximum - normalMaximum) * overcapRatio;
    }

    private static boolean shiny(Object pokemon) {
        try {
            return CobblemonFieldAccess.shiny(pokemon);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
