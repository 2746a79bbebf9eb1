/*
 * Decides whether a Pokemon can perform a field capability, from its lowercased type names and
 * species id, and gives the matching requirement message. The Object overload reads types and
 * species reflectively through CobblemonFieldAccess. It then delegates to the predicate overload,
 * which holds the rules and needs no game objects. Woodcutting depends only on a flag supplied by
 * the caller.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/** Resolves whether a Pokemon supports fieldwork from its types and species. */
public final class PokemonCapabilityResolver {

    private PokemonCapabilityResolver() {
    }

    public static boolean has(Object pokemon, FieldCapability capability) {
        if (pokemon == null || capability == null) {
            return false;
        }

        Set<String> types = types(pokemon);
        String species = CobblemonFieldAccess.speciesId(pokemon).toLowerCase(Locale.ROOT);
        // This path always passes false for the woodcutting flag, so CHOP_TREES is never granted
        // here.
        return has(capability, types::contains, species, false);
    }

    public static boolean has(
            FieldCapability capability,
            Predicate<String> hasType,
            String species,
            boolean configuredWoodcutter
    ) {
        // Species is lowercased again so callers of this overload may pass any case, and null
        // matches no species; the type predicate, however, is tested only with lowercase names.
        String safeSpecies = species == null ? "" : species.toLowerCase(Locale.ROOT);

        return switch (capability) {
            case FORAGE -> hasType.test("grass") || hasType.test("normal");
            case MINE -> hasType.test("rock") || hasType.test("ground")
                    || hasType.test("normal") || "steelix".equals(safeSpecies);
            case FISH -> hasType.test("water") || hasType.test("normal");
            case SCOUT -> hasType.test("flying");
            case CHOP_TREES -> configuredWoodcutter;
            case BUILD_WEBS -> hasType.test("bug");
        };
    }

    /**
     * Each message restates the rule in has for the same capability, so the two switches have to
     * change together.
     */
    public static String requirement(FieldCapability capability) {
        return switch (capability) {
            case FORAGE -> "Requires a Grass- or Normal-type Pokemon.";
            case MINE -> "Requires a Rock-, Ground-, or Normal-type Pokemon, or Steelix.";
            case FISH -> "Requires a Water- or Normal-type Pokemon.";
            case SCOUT -> "Requires a Flying-type Pokemon.";
            case CHOP_TREES -> "Requires a woodcutting-capable Pokemon.";
            case BUILD_WEBS -> "Requires a Bug-type Pokemon.";
        };
    }

    /**
     * Calls getTypes, then getName on each element, reflectively. A non-Iterable result or null
     * names add nothing, and any thrown error stops the loop and returns whatever was collected so
     * far; an empty set fails every type test.
     */
    private static Set<String> types(Object pokemon) {
        Set<String> result = new HashSet<>();

        try {
            Object value = CobblemonFieldAccess.invokeNoArgs(pokemon, "getTypes");
            if (value instanceof Iterable<?> types) {
                for (Object type : types) {
                    Object name = CobblemonFieldAccess.invokeNoArgs(type, "getName");
                    if (name != null) {
                        result.add(name.toString().toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return result;
    }

}
