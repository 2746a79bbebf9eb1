// Stand-in for Minecraft: vanilla structure tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds three of Minecraft's structure tag keys; the others have no constant here.
 */
public final class StructureTags {
    public static final TagKey<Structure> EYE_OF_ENDER_LOCATED = create("eye_of_ender_located");
    public static final TagKey<Structure> ON_OCEAN_EXPLORER_MAPS = create("on_ocean_explorer_maps");
    public static final TagKey<Structure> ON_WOODLAND_EXPLORER_MAPS = create("on_woodland_explorer_maps");

    private StructureTags() {
    }

    private static TagKey<Structure> create(String path) {
        return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(path));
    }
}
