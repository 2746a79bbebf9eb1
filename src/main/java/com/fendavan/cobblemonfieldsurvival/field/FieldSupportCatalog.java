/*
 * Lists the field support abilities a Pokémon can offer, in a fixed display order. Some entries
 * come straight from its types and others from a per-role contribution check.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FieldSupportCatalog {
    private FieldSupportCatalog() {
    }

    public record Descriptor(String id, String name, String description) {
    }

    public static List<Descriptor> forPokemon(Object pokemon) {
        Set<String> types = new LinkedHashSet<>();
        // If the type lookup fails, the set stays empty, so only the role-based entries can still
        // appear.
        try {
            types.addAll(CobblemonFieldAccess.types(pokemon));
        } catch (Exception ignored) {
        }
        List<Descriptor> result = new ArrayList<>();
        // Type matching here is case-sensitive against lowercase names, unlike the
        // case-insensitive Dragon check in team resolution.
        if (types.contains("dragon")) {
            result.add(new Descriptor("commander", "Commander", "Amplifies the trainer's strongest active Field Skill."));
        }
        if (types.contains("water")) result.add(new Descriptor("swimming", "Swimming Assistance", "Improves trainer swimming while it is being used."));
        if (types.contains("electric")) result.add(new Descriptor("speed", "Speed Support", "Improves trainer movement while moving."));
        if (types.contains("ghost")) result.add(new Descriptor("repulsion", "Hostile Repulsion", "Reduces the distance at which hostile creatures detect the trainer."));
        if (supports(pokemon, FieldRole.SMITHING)) result.add(new Descriptor("anvil", "Anvil Support", "Can refund experience spent on successful anvil work."));
        if (supports(pokemon, FieldRole.ENCHANTING)) result.add(new Descriptor("enchanting", "Enchanting Support", "Can refund experience spent on successful enchanting."));
        if (supports(pokemon, FieldRole.ALCHEMY)) result.add(new Descriptor("brewing", "Brewing Support", "Accelerates brewing while the Pokémon actively assists."));
        if (types.contains("dark")) result.add(new Descriptor("threat", "Threat Detection", "Highlights nearby hostile threats for the trainer."));
        // The result is an unmodifiable copy, and it is empty when nothing matches.
        return List.copyOf(result);
    }

    private static boolean supports(Object pokemon, FieldRole role) {
        // A role counts as supported only when the contribution exists, has a non-blank channel
        // and has positive potential before conditions. The check is made at game time 0.
        FieldContribution contribution = ProfessionEngine.contribution(pokemon, role, 0L);
        return contribution != null && !contribution.channel().isBlank() && contribution.potentialBeforeConditions() > 0.0D;
    }
}
