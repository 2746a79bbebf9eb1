/*
 * Validates scout requests, derives biome and structure search radii from efficiency, and lists
 * structure targets with the level and dimension each needs. availableStructureIndexes filters
 * that list for one Pokémon's level, dimension and request.
 */
package com.fendavan.cobblemonfieldsurvival.scout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ScoutTargetRules {
    /**
     * Requests must match one of these strings exactly, case included.
     */
    private static final Set<String> SUPPORTED = Set.of("all", "biome_badlands", "biome_desert", "biome_forest",
            "biome_jungle", "biome_savanna", "biome_swamp", "biome_taiga", "biome_plains", "biome_end_highlands",
            "ocean_monument", "woodland", "bastion", "fortress", "stronghold");

    private ScoutTargetRules() {
    }

    public static boolean supported(String request) {
        return request != null && SUPPORTED.contains(request);
    }

    public static int biomeRadius(double efficiency) {
        // No upper cap: efficiency 1.5 gives 1536, and anything below 0.5 gives 512.
        return Math.max(512, (int) Math.round(1024 * efficiency));
    }

    /**
     * A non-positive configured radius means 24; efficiency is clamped to 0.75..2.0 and the result
     * to 8..48 chunks. Example: 24 at 1.5 gives 36.
     */
    public static int structureRadius(int configuredRadiusChunks, double efficiency) {
        int configured = configuredRadiusChunks <= 0 ? 24 : configuredRadiusChunks;
        double multiplier = Math.max(0.75, Math.min(2.0, efficiency));
        return Math.max(8, Math.min(48, (int) Math.round(configured * multiplier)));
    }

    public static List<StructureTarget> structures(int oceanMonumentLevel, int woodlandLevel,
            int netherStructuresLevel, int strongholdLevel) {
        // Order matters because availableStructureIndexes returns positions in this list; both
        // nether targets share one level requirement.
        return List.of(
                new StructureTarget("ON_OCEAN_EXPLORER_MAPS", "Ocean Monument", oceanMonumentLevel,
                        "minecraft:overworld", "ocean_monument"),
                new StructureTarget("ON_WOODLAND_EXPLORER_MAPS", "Woodland Mansion", woodlandLevel,
                        "minecraft:overworld", "woodland"),
                new StructureTarget("@minecraft:bastion_remnant", "Bastion Remnant", netherStructuresLevel,
                        "minecraft:the_nether", "bastion"),
                new StructureTarget("@minecraft:fortress", "Nether Fortress", netherStructuresLevel,
                        "minecraft:the_nether", "fortress"),
                new StructureTarget("EYE_OF_ENDER_LOCATED", "Stronghold", strongholdLevel,
                        "minecraft:overworld", "stronghold"));
    }

    /**
     * "all" accepts every target that passes the level and dimension checks, and any other request
     * must equal a target's request exactly. The returned index list cannot be modified.
     */
    public static List<Integer> availableStructureIndexes(int pokemonLevel, String dimension, String request,
            List<StructureTarget> targets) {
        List<Integer> result = new ArrayList<>();
        for (int index = 0; index < targets.size(); index++) {
            StructureTarget target = targets.get(index);
            if (pokemonLevel < target.requiredLevel()
                    || !target.dimension().equals(dimension)) continue;
            if ("all".equals(request) || target.request().equals(request)) result.add(index);
        }
        return List.copyOf(result);
    }

    /**
     * request holds the name that a scout request, also listed in SUPPORTED, is matched against.
     */
    public record StructureTarget(String tag, String displayName, int requiredLevel, String dimension, String request) {}
}
