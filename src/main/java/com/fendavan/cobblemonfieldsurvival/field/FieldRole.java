/*
 * Lists the field roles and, for each one, which Pokémon types specialise in it and whether
 * Normal-type Pokémon may fill it as generalists. contributionChannel combines the two to pick the
 * type a Pokémon contributes through for this role. An empty string means the Pokémon does not
 * contribute.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public enum FieldRole {
    MINING(Set.of("rock", "ground", "steel"), true),
    LOGGING(Set.of("grass", "bug", "fighting"), true),
    FARMING(Set.of("grass", "fairy"), true),
    FISHING(Set.of("water"), true),
    WATER_WORK(Set.of("water"), true),
    WARMTH(Set.of("fire"), true),
    COOKING(Set.of("fire"), true),
    EXCAVATION(Set.of("ground"), true),
    EXPLORATION(Set.of("flying", "electric"), true),
    COOLING(Set.of("ice", "water"), true),
    ALCHEMY(Set.of("poison", "psychic"), true),
    /**
     * The last four roles take no Normal-type generalists.
     */
    ENCHANTING(Set.of("psychic"), false),
    PROTECTION(Set.of("fighting"), false),
    SMITHING(Set.of("steel"), false),
    PRESERVATION(Set.of("ice", "fairy"), false);

    private final Set<String> specialistTypes;
    private final boolean normalGeneralistEligible;

    FieldRole(Set<String> specialistTypes, boolean normalGeneralistEligible) {
        this.specialistTypes = specialistTypes;
        this.normalGeneralistEligible = normalGeneralistEligible;
    }

    /**
     * Matching ignores case because the input is lowercased before the lookup.
     */
    public boolean supportsType(String typeName) {
        if (typeName == null) return false;
        return specialistTypes.contains(typeName.toLowerCase(Locale.ROOT));
    }

    public Set<String> specialistTypes() { return specialistTypes; }

    public boolean normalGeneralistEligible() { return normalGeneralistEligible; }

    /**
     * The first matching type in list order wins. Example: for COOLING, ["Water","Ice"] gives
     * "water". ["Normal"] gives "normal" for MINING but "" for ENCHANTING.
     */
    public String contributionChannel(List<String> pokemonTypes) {
        for (String type : pokemonTypes) {
            if (supportsType(type)) return type.toLowerCase(Locale.ROOT);
        }
        if (normalGeneralistEligible && pokemonTypes.stream().anyMatch(type -> "normal".equalsIgnoreCase(type))) return "normal";
        return "";
    }
}
