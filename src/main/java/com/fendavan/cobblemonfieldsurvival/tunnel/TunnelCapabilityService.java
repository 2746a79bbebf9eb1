/*
 * Works out from a Pokemon object, read through reflection, whether and how it can dig tunnels:
 * its species name, weight, footprint weight for size checks, blocks mined per cycle and
 * eligibility. Size support and the matching refusal message come from the resulting Capability.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import com.fendavan.cobblemonfieldsurvival.action.FieldCapability;
import com.fendavan.cobblemonfieldsurvival.action.PokemonCapabilityResolver;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;

public final class TunnelCapabilityService {
    private TunnelCapabilityService() {
    }

    public record Capability(
            String species,
            double weightKg,
            double footprintWeightKg,
            int blocksPerCycle,
            boolean eligible
    ) {
        public boolean supports(int width, int height) {
            return eligible && TunnelWeightRules.supports(footprintWeightKg, width, height);
        }

        public String unavailableReason(int width, int height) {
            if (!eligible) {
                return "Requires a Rock-, Ground-, or Normal-type Pokemon, or Steelix.";
            }
            if (supports(width, height)) {
                return "";
            }
            // Messages step down by width: 6 or more, 5, 3 to 4, then anything narrower.
            return width >= 6
                    ? "Requires 250+ kg or Onix."
                    : width >= 5
                    ? "Requires 200+ kg."
                    : width >= 3
                    ? "Requires over 150 kg."
                    : "This Pokemon cannot use that tunnel size.";
        }
    }

    public static Capability evaluate(Object pokemon) {
        if (pokemon == null) {
            return new Capability("", 0.0, 0.0, 1, false);
        }
        try {
            Object species = call(pokemon, "getSpecies");
            String name = String.valueOf(call(species, "getName"));
            Object rawWeight = call(species, "getWeight");
            // The raw weight is divided by ten and floored at zero; a non-number gives 0.
            double kilograms = rawWeight instanceof Number n ? Math.max(0.0, n.doubleValue() / 10.0) : 0.0;
            boolean eligible = PokemonCapabilityResolver.has(pokemon, FieldCapability.MINE);
            // Onix counts as at least 250 kg for size checks, while weightKg keeps its real value.
            double footprint = "onix".equalsIgnoreCase(name) ? Math.max(250.0, kilograms) : kilograms;
            return new Capability(name, kilograms, footprint, TunnelWeightRules.blocksPerCycle(kilograms), eligible);
        } catch (Throwable ignored) {
            return new Capability("", 0.0, 0.0, 1, false);
        }
    }

    public static double discoveryMultiplier(int blocksPerCycle, double penaltyPerExtraBlock, double minimumMultiplier) {
        // Each block beyond the first lowers the multiplier, down to the minimum: 3 blocks at 0.1
        // penalty give 0.8.
        return Math.max(minimumMultiplier, 1.0 - Math.max(0, blocksPerCycle - 1) * penaltyPerExtraBlock);
    }

    private static Object call(Object target, String method) throws Exception {
        return target == null ? null : CobblemonFieldAccess.invokeNoArgs(target, method);
    }
}
