/*
 * Builds the list of field action ids a Pokémon can offer, judged from its types, its species, the
 * woodcutting species config and the capability resolver. forPokemon reads the selected Pokémon's
 * types once. For the other party members it collects two views: a union of all their types for
 * two-type synergies, and one type set per member for stormcall, which needs separate partners.
 * Entries are appended branch by branch and then deduplicated by id, so the first entry for an id
 * fixes its availability. If a type lookup fails, that Pokémon counts as having no types.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import com.fendavan.cobblemonfieldsurvival.WoodcuttingConfig;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class FieldActionCatalog {
    private FieldActionCatalog() {}

    /**
     * AVAILABLE needs no partner; PARTICIPANT is a synergy whose partner is in the party;
     * MISSING_PARTNER is a synergy that still lacks one.
     */
    public enum Availability {
        AVAILABLE,
        PARTICIPANT,
        MISSING_PARTNER
    }

    /**
     * missingPartner is empty unless availability is MISSING_PARTNER, in which case it holds a
     * readable label of the missing type or types.
     */
    public record Entry(String id, Availability availability, String missingPartner) {}

    /**
     * A null Pokémon yields an empty list and a null party counts as empty. Synergies test only
     * partyTypes, so a dual Water/Grass Pokémon alone still gets berry_bloom as MISSING_PARTNER
     * "Grass"; the later grass-branch entry is dropped by deduplicate.
     */
    public static List<Entry> forPokemon(Object pokemon, Iterable<?> trainerParty) {
        if (pokemon == null) return List.of();
        Set<String> types = types(pokemon);
        Set<String> partyTypes = new LinkedHashSet<>();
        List<Set<String>> partnerTypes = new ArrayList<>();
        if (trainerParty != null) for (Object other : trainerParty) {
            // The selected Pokémon is skipped by identity, so it never counts as its own partner,
            // while a different object with equal data still does.
            if (other == null || other == pokemon) continue;
            Set<String> otherTypes = types(other);
            partyTypes.addAll(otherTypes);
            partnerTypes.add(otherTypes);
        }
        List<Entry> entries = new ArrayList<>();
        // Type names are compared as lowercase strings.
        if (types.contains("water")) {
            add(entries, "fill_container");
            add(entries, "extinguish");
            add(entries, "fill_block");
            add(entries, "fish");
            add(entries, "spray_me");
            add(entries, "water_breathing");
            synergy(entries, "berry_bloom", "Grass", partyTypes.contains("grass"));
        }
        if (types.contains("fire")) {
            add(entries, "cook");
            add(entries, "keep_warm");
            add(entries, "dry_me");
            synergy(entries, "build_campfire", "Grass", partyTypes.contains("grass"));
            synergy(entries, "heatwave", "Flying", partyTypes.contains("flying"));
        }
        if (types.contains("grass")) {
            add(entries, "forage");
            add(entries, "shade_me");
            add(entries, "harvest");
            add(entries, "grow");
            synergy(entries, "berry_bloom", "Water", partyTypes.contains("water"));
            synergy(entries, "build_campfire", "Fire", partyTypes.contains("fire"));
            synergy(entries, "improvised_bed", "Bug", partyTypes.contains("bug"));
        }
        if (types.contains("ice")) { add(entries, "freeze_food"); add(entries, "icy_wind"); }
        if (types.contains("fairy")) {
            add(entries, "mend_wounds"); add(entries, "pokemon_heal");
            add(entries, "cleanse"); add(entries, "stamina_recovery");
            add(entries, "harvest");
        }
        if (types.contains("poison")) add(entries, "cleanse");
        // Steelix qualifies by species even without a Rock or Ground type; species() lowercases
        // the id before comparing.
        if (types.contains("rock") || types.contains("ground") || "steelix".equals(species(pokemon))) {
            add(entries, "straight_tunnel");
            add(entries, "staircase_tunnel");
            add(entries, "ore_mining");
            synergy(entries, "earth_refuge", "Psychic", partyTypes.contains("psychic"));
        }
        if (types.contains("flying")) {
            add(entries, "scout"); add(entries, "updraft"); add(entries, "catch_me");
            synergy(entries, "heatwave", "Fire", partyTypes.contains("fire"));
        }
        if (types.contains("ghost")) add(entries, "shift");
        if (types.contains("psychic")) {
            add(entries, "teleport"); add(entries, "telekinesis");
        }
        if (types.contains("dark")) add(entries, "nightmare");
        if (types.contains("electric")) add(entries, "light");
        // Stormcall needs Electric, Water and Fire all covered: one role by this Pokémon and the
        // other two by two different party members.
        if (types.contains("electric") || types.contains("water") || types.contains("fire")) {
            synergy(entries, "stormcall", stormcallMissing(types), canParticipateInStormcall(types, partnerTypes));
        }
        if (types.contains("bug")) {
            add(entries, "web_wall");
            synergy(entries, "improvised_bed", "Grass", partyTypes.contains("grass"));
        }
        if (types.contains("steel")) add(entries, "repair");
        if (types.contains("psychic")) synergy(entries, "earth_refuge", "Ground or Rock", partyTypes.contains("ground") || partyTypes.contains("rock"));
        // These capability checks add actions whatever the types; ids already granted by a type
        // branch are removed later as duplicates.
        if (WoodcuttingConfig.isCapableSpecies(CobblemonFieldAccess.speciesId(pokemon))) add(entries, "tree_chop");
        if (PokemonCapabilityResolver.has(pokemon, FieldCapability.FISH)) add(entries, "fish");
        if (PokemonCapabilityResolver.has(pokemon, FieldCapability.FORAGE)) add(entries, "forage");
        if (PokemonCapabilityResolver.has(pokemon, FieldCapability.MINE)) {
            add(entries, "straight_tunnel");
            add(entries, "staircase_tunnel");
            add(entries, "ore_mining");
        }
        // For example, a Fairy/Grass Pokémon emits harvest twice, and only the grass-branch entry,
        // which comes first, is kept.
        return deduplicate(entries);
    }

    private static void add(List<Entry> entries, String id) { entries.add(new Entry(id, Availability.AVAILABLE, "")); }
    /**
     * A present partner gives PARTICIPANT with an empty label; otherwise the given label is stored
     * for display.
     */
    private static void synergy(List<Entry> entries, String id, String missing, boolean present) {
        entries.add(new Entry(id, present ? Availability.PARTICIPANT : Availability.MISSING_PARTNER, present ? "" : missing));
    }
    /**
     * Keeps the first entry per id in original order and returns an unmodifiable copy.
     */
    private static List<Entry> deduplicate(List<Entry> source) {
        List<Entry> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Entry entry : source) if (seen.add(entry.id)) out.add(entry);
        return List.copyOf(out);
    }

    /**
     * True when each requirement can be matched to a different candidate type set; the boolean
     * array tracks which candidates are taken.
     */
    private static boolean distinctPartners(List<Set<String>> candidates, String... requirements) {
        return matchDistinctPartner(candidates, requirements, 0, new boolean[candidates.size()]);
    }

    /**
     * Backtracking search. For candidates [{water, fire}, {water}] and requirements [water, fire],
     * candidate 0 first takes water, fire then finds no free match, so candidate 0 is released;
     * candidate 1 takes water and candidate 0 then takes fire, giving true.
     */
    private static boolean matchDistinctPartner(
            List<Set<String>> candidates,
            String[] requirements,
            int requirementIndex,
            boolean[] usedCandidates
    ) {
        // Every requirement has been matched; an empty requirement array is therefore true at
        // once.
        if (requirementIndex >= requirements.length) return true;
        for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
            if (usedCandidates[candidateIndex]
                    || !candidates.get(candidateIndex).contains(requirements[requirementIndex])) continue;
            usedCandidates[candidateIndex] = true;
            if (matchDistinctPartner(candidates, requirements, requirementIndex + 1, usedCandidates)) {
                return true;
            }
            // Releasing the mark lets a later requirement use this candidate under a different
            // assignment.
            usedCandidates[candidateIndex] = false;
        }
        return false;
    }

    /**
     * Each stormcall role the selected Pokémon holds is tried in turn, with the other two roles
     * required from distinct partners. An Electric/Water Pokémon succeeds either with Water and
     * Fire partners or with Electric and Fire partners.
     */
    private static boolean canParticipateInStormcall(Set<String> selectedTypes, List<Set<String>> partnerTypes) {
        List<String> roles = List.of("electric", "water", "fire");
        for (String selectedRole : roles) {
            if (!selectedTypes.contains(selectedRole)) continue;
            String[] requirements = roles.stream()
                .filter(role -> !role.equals(selectedRole))
                .toArray(String[]::new);
            if (distinctPartners(partnerTypes, requirements)) return true;
        }
        return false;
    }

    /**
     * Exactly one role held leaves two missing, e.g. an Electric Pokémon gets "Water and Fire".
     * Holding two or three roles gives the generic wording instead.
     */
    private static String stormcallMissing(Set<String> selectedTypes) {
        List<String> missing = new ArrayList<>();
        for (String role : List.of("electric", "water", "fire")) {
            if (!selectedTypes.contains(role)) {
                missing.add(role.substring(0, 1).toUpperCase(Locale.ROOT) + role.substring(1));
            }
        }
        return missing.size() == 2
            ? String.join(" and ", missing)
            : "two distinct Electric, Water, and Fire partners";
    }

    private static String species(Object pokemon) {
        return CobblemonFieldAccess.speciesId(pokemon).toLowerCase(Locale.ROOT);
    }
    /**
     * Any exception from the type lookup gives an empty set, so only species, config and
     * capability actions can apply.
     */
    private static Set<String> types(Object pokemon) {
        try { return new LinkedHashSet<>(CobblemonFieldAccess.types(pokemon)); }
        catch (Exception ignored) { return new LinkedHashSet<>(); }
    }
}
