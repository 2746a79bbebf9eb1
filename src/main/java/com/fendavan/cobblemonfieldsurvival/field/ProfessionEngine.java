/*
 * Chooses one profession for a Pokémon from its elemental types and its per-role field
 * contributions, in fixed precedence: dragon type, then steel with positive smithing, then the
 * strongest positive role whose channel isn't normal, then dark or ghost, else helper.
 * Contributions come from one shared calculator, and any failure in it counts as no contribution.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.Comparator;
import java.util.List;

public final class ProfessionEngine {
    private static final PokemonFieldCalculator CALCULATOR = new PokemonFieldCalculator();

    private ProfessionEngine() {
    }

    /**
     * Returns null instead of throwing, so callers must null-check.
     */
    public static FieldContribution contribution(Object pokemon, FieldRole role, long gameTime) {
        try {
            return CALCULATOR.calculate(pokemon, role, gameTime);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static ProfessionType primaryProfession(Object pokemon, long gameTime) {
        if (pokemon == null) {
            return ProfessionType.HELPER;
        }

        List<String> types;
        try {
            types = CobblemonFieldAccess.types(pokemon);
        } catch (Throwable ignored) {
            types = List.of();
        }

        if (types.contains("dragon")) {
            return ProfessionType.COMMANDER;
        }

        FieldContribution smithing = contribution(pokemon, FieldRole.SMITHING, gameTime);
        if (types.contains("steel") && smithing != null && smithing.conditionedBeforeTeam() > 0.0D) {
            return ProfessionType.BLACKSMITH;
        }

        // On equal scores the role earlier in FieldRole order wins, because Stream.max keeps the
        // first of equal elements.
        FieldContribution best = List.of(FieldRole.values()).stream()
            .map(role -> contribution(pokemon, role, gameTime))
            .filter(value -> value != null && value.conditionedBeforeTeam() > 0.0D)
            .max(Comparator.comparingDouble(FieldContribution::conditionedBeforeTeam))
            .orElse(null);
        // A best role on the normal channel falls through to the type checks.
        if (best != null && !"normal".equalsIgnoreCase(best.channel())) {
            return standardProfession(best.role());
        }

        // With both dark and ghost, the type listed first decides: dark then ghost gives SENTINEL,
        // ghost then dark gives PHANTOM.
        if (types.contains("dark") && (!types.contains("ghost") || types.indexOf("dark") < types.indexOf("ghost"))) {
            return ProfessionType.SENTINEL;
        }
        if (types.contains("ghost")) {
            return ProfessionType.PHANTOM;
        }
        return ProfessionType.HELPER;
    }

    /**
     * The switch expression must cover every FieldRole, so a new role fails to compile until
     * mapped here.
     */
    static ProfessionType standardProfession(FieldRole role) {
        return switch (role) {
            case MINING, EXCAVATION -> ProfessionType.MINER;
            case LOGGING -> ProfessionType.LUMBERJACK;
            case FARMING -> ProfessionType.FARMER;
            case FISHING, WATER_WORK -> ProfessionType.FISHER;
            case COOKING, WARMTH -> ProfessionType.COOK;
            case EXPLORATION -> ProfessionType.EXPLORER;
            case ALCHEMY -> ProfessionType.ALCHEMIST;
            case ENCHANTING -> ProfessionType.SCHOLAR;
            case PROTECTION -> ProfessionType.GUARDIAN;
            case SMITHING -> ProfessionType.BLACKSMITH;
            case PRESERVATION, COOLING -> ProfessionType.PRESERVER;
        };
    }
}
