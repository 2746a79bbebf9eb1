// Stand-in for Minecraft: a few vanilla biomes, each a keyed holder the host can place in a level.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    private static final Map<ResourceKey<Biome>, Holder.Reference<Biome>> HOLDERS = new LinkedHashMap<>();

    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8F, true);
    public static final ResourceKey<Biome> FOREST = register("forest", 0.7F, true);
    public static final ResourceKey<Biome> DESERT = register("desert", 2.0F, false);
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", 0.0F, true);
    public static final ResourceKey<Biome> TAIGA = register("taiga", 0.25F, true);
    public static final ResourceKey<Biome> JUNGLE = register("jungle", 0.95F, true);
    public static final ResourceKey<Biome> SWAMP = register("swamp", 0.8F, true);
    public static final ResourceKey<Biome> OCEAN = register("ocean", 0.5F, true);
    public static final ResourceKey<Biome> BEACH = register("beach", 0.8F, true);
    public static final ResourceKey<Biome> MUSHROOM_FIELDS = register("mushroom_fields", 0.9F, true);
    public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes", 2.0F, false);
    public static final ResourceKey<Biome> THE_END = register("the_end", 0.5F, false);
    public static final ResourceKey<Biome> END_HIGHLANDS = register("end_highlands", 0.5F, false);

    private Biomes() {}

    /**
     * Binds each key straight to a Biome built from a temperature and a precipitation flag; in
     * Minecraft, Biomes only declares keys and the biome values come from the registry.
     */
    private static ResourceKey<Biome> register(String id, float temperature, boolean precipitation) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id));
        HOLDERS.put(key, new Holder.Reference<>(key, new Biome(temperature, precipitation)));
        return key;
    }

    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        Holder<Biome> holder = HOLDERS.get(key);
        if (holder == null) throw new IllegalArgumentException("Unknown biome " + key);
        return holder;
    }
}
