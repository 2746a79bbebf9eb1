// Stand-in for Minecraft: tag membership, read from data/<ns>/tags/<registry>/<path>.json on the classpath plus a small vanilla table.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class TagTable {
    private static final Map<String, List<String>> VANILLA = new HashMap<>();
    private static final Map<String, Set<ResourceLocation>> CACHE = new HashMap<>();
    private static final Map<String, Set<ResourceLocation>> ADDED = new HashMap<>();

    static {
        vanilla("block", "minecraft:logs", "#minecraft:oak_logs", "#minecraft:spruce_logs", "#minecraft:birch_logs",
                "#minecraft:jungle_logs", "#minecraft:acacia_logs", "#minecraft:dark_oak_logs", "#minecraft:mangrove_logs",
                "#minecraft:cherry_logs", "#minecraft:crimson_stems", "#minecraft:warped_stems");
        for (String wood : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"}) {
            vanilla("block", "minecraft:" + wood + "_logs", "minecraft:" + wood + "_log", "minecraft:" + wood + "_wood",
                    "minecraft:stripped_" + wood + "_log", "minecraft:stripped_" + wood + "_wood");
        }
        vanilla("block", "minecraft:crimson_stems", "minecraft:crimson_stem", "minecraft:stripped_crimson_stem");
        vanilla("block", "minecraft:warped_stems", "minecraft:warped_stem", "minecraft:stripped_warped_stem");
        vanilla("block", "minecraft:leaves", "minecraft:oak_leaves", "minecraft:spruce_leaves", "minecraft:birch_leaves",
                "minecraft:jungle_leaves", "minecraft:acacia_leaves", "minecraft:dark_oak_leaves", "minecraft:mangrove_leaves",
                "minecraft:cherry_leaves", "minecraft:azalea_leaves", "minecraft:flowering_azalea_leaves");
        vanilla("block", "minecraft:saplings", "minecraft:oak_sapling", "minecraft:spruce_sapling", "minecraft:birch_sapling",
                "minecraft:jungle_sapling", "minecraft:acacia_sapling", "minecraft:dark_oak_sapling", "minecraft:cherry_sapling",
                "minecraft:azalea", "minecraft:flowering_azalea", "minecraft:mangrove_propagule");
        vanilla("block", "minecraft:crops", "minecraft:wheat", "minecraft:carrots", "minecraft:potatoes", "minecraft:beetroots",
                "minecraft:melon_stem", "minecraft:pumpkin_stem", "minecraft:torchflower_crop", "minecraft:pitcher_crop");
        vanilla("block", "minecraft:fire", "minecraft:fire", "minecraft:soul_fire");
        vanilla("block", "minecraft:small_flowers", "minecraft:dandelion", "minecraft:poppy", "minecraft:blue_orchid",
                "minecraft:allium", "minecraft:azure_bluet", "minecraft:red_tulip", "minecraft:orange_tulip", "minecraft:white_tulip",
                "minecraft:pink_tulip", "minecraft:oxeye_daisy", "minecraft:cornflower", "minecraft:lily_of_the_valley",
                "minecraft:torchflower");
        vanilla("block", "minecraft:flowers", "#minecraft:small_flowers", "minecraft:sunflower", "minecraft:lilac",
                "minecraft:peony", "minecraft:rose_bush", "minecraft:flowering_azalea_leaves", "minecraft:flowering_azalea",
                "minecraft:pink_petals", "minecraft:cherry_leaves");
        vanilla("block", "minecraft:dirt", "minecraft:dirt", "minecraft:grass_block", "minecraft:podzol", "minecraft:coarse_dirt",
                "minecraft:mycelium", "minecraft:rooted_dirt", "minecraft:moss_block", "minecraft:mud", "minecraft:muddy_mangrove_roots");
        vanilla("block", "minecraft:mineable/pickaxe", "minecraft:stone", "minecraft:cobblestone", "minecraft:deepslate",
                "minecraft:cobbled_deepslate", "minecraft:granite", "minecraft:diorite", "minecraft:andesite", "minecraft:tuff",
                "minecraft:sandstone", "minecraft:netherrack", "minecraft:basalt", "minecraft:blackstone", "minecraft:obsidian",
                "minecraft:coal_ore", "minecraft:iron_ore", "minecraft:copper_ore", "minecraft:gold_ore", "minecraft:redstone_ore",
                "minecraft:lapis_ore", "minecraft:diamond_ore", "minecraft:emerald_ore", "minecraft:deepslate_coal_ore",
                "minecraft:deepslate_iron_ore", "minecraft:deepslate_copper_ore", "minecraft:deepslate_gold_ore",
                "minecraft:deepslate_redstone_ore", "minecraft:deepslate_lapis_ore", "minecraft:deepslate_diamond_ore",
                "minecraft:deepslate_emerald_ore", "minecraft:nether_gold_ore", "minecraft:nether_quartz_ore",
                "minecraft:ancient_debris", "minecraft:amethyst_block", "minecraft:furnace", "minecraft:stone_bricks");
        vanilla("block", "minecraft:mineable/shovel", "minecraft:dirt", "minecraft:grass_block", "minecraft:podzol",
                "minecraft:coarse_dirt", "minecraft:mycelium", "minecraft:rooted_dirt", "minecraft:mud", "minecraft:farmland",
                "minecraft:dirt_path", "minecraft:sand", "minecraft:red_sand", "minecraft:gravel", "minecraft:clay",
                "minecraft:snow", "minecraft:snow_block", "minecraft:soul_sand", "minecraft:soul_soil");
        vanilla("block", "minecraft:replaceable_by_trees", "#minecraft:leaves", "minecraft:short_grass", "minecraft:fern",
                "minecraft:dead_bush", "minecraft:vine", "minecraft:glow_lichen", "minecraft:sunflower", "minecraft:lilac",
                "minecraft:rose_bush", "minecraft:peony", "minecraft:tall_grass", "minecraft:large_fern", "minecraft:hanging_roots",
                "minecraft:pitcher_plant", "minecraft:water", "minecraft:seagrass", "minecraft:tall_seagrass",
                "minecraft:warped_roots", "minecraft:nether_sprouts", "minecraft:crimson_roots");
        vanilla("item", "c:crops", "minecraft:wheat", "minecraft:carrot", "minecraft:potato", "minecraft:beetroot",
                "minecraft:melon_slice", "minecraft:pumpkin", "minecraft:nether_wart", "minecraft:cocoa_beans",
                "minecraft:sugar_cane", "minecraft:cactus");
        vanilla("item", "c:seeds", "minecraft:wheat_seeds", "minecraft:beetroot_seeds", "minecraft:melon_seeds",
                "minecraft:pumpkin_seeds", "minecraft:torchflower_seeds", "minecraft:pitcher_pod");
        vanilla("damage_type", "minecraft:bypasses_invulnerability", "minecraft:fell_out_of_world", "minecraft:generic_kill");
        vanilla("worldgen/structure", "minecraft:eye_of_ender_located", "minecraft:stronghold");
        vanilla("worldgen/structure", "minecraft:on_ocean_explorer_maps", "minecraft:monument");
        vanilla("worldgen/structure", "minecraft:on_woodland_explorer_maps", "minecraft:mansion");
    }

    private TagTable() {
    }

    private static void vanilla(String registry, String tag, String... values) {
        VANILLA.put(registry + "|" + ResourceLocation.parse(tag), List.of(values));
    }

    public static synchronized Set<ResourceLocation> members(TagKey<?> tag) {
        return resolve(tag.registry().location(), tag.location(), new HashSet<>());
    }

    private static String key(ResourceLocation registry, ResourceLocation tag) {
        return folder(registry) + "|" + tag;
    }

    private static String folder(ResourceLocation registry) {
        // Only the path is used, so registries outside the minecraft namespace share a folder with
        // any registry that has the same path, whereas vanilla puts the registry namespace in
        // front of such folders.
        return registry.getPath();
    }

    private static Set<ResourceLocation> resolve(ResourceLocation registry, ResourceLocation tag, Set<String> visiting) {
        String key = key(registry, tag);
        Set<ResourceLocation> cached = CACHE.get(key);
        if (cached != null) return cached;
        Set<ResourceLocation> out = new LinkedHashSet<>();
        // A tag reached again while it is still being resolved adds nothing, so a cycle gives a
        // partial set, whereas vanilla reports cyclic tag references as load errors.
        if (!visiting.add(key)) return out;
        boolean fromFiles = false;
        for (String value : fileValues(registry, tag)) {
            fromFiles = true;
            addValue(registry, value, out, visiting);
        }
        // The built-in list is added after the file values even when a file set replace to true,
        // whereas in vanilla a replacing file drops the entries of the vanilla pack.
        List<String> table = VANILLA.get(key);
        if (table != null) {
            for (String value : table) addValue(registry, value, out, visiting);
        }
        Set<ResourceLocation> added = ADDED.get(key);
        if (added != null) out.addAll(added);
        visiting.remove(key);
        // Cached sets stay for the life of the process and are never rebuilt, whereas vanilla
        // binds tags again on each data reload.
        if (fromFiles || table != null || added != null) CACHE.put(key, out);
        return out;
    }

    private static void addValue(ResourceLocation registry, String value, Set<ResourceLocation> out, Set<String> visiting) {
        if (value.startsWith("#")) {
            out.addAll(resolve(registry, ResourceLocation.parse(value.substring(1)), visiting));
        } else {
            out.add(ResourceLocation.parse(value));
        }
    }

    private static List<String> fileValues(ResourceLocation registry, ResourceLocation tag) {
        String path = "data/" + tag.getNamespace() + "/tags/" + folder(registry) + "/" + tag.getPath() + ".json";
        List<String> values = new java.util.ArrayList<>();
        try {
            Enumeration<URL> urls = TagTable.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                    for (JsonElement element : json.getAsJsonArray("values")) {
                        // Object entries give their id whatever their required flag says, and
                        // every listed id becomes a member, whereas vanilla skips an optional
                        // entry whose id does not exist.
                        values.add(element.isJsonObject() ? element.getAsJsonObject().get("id").getAsString() : element.getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[stand-in] could not read tag file " + path + ": " + e);
        }
        return values;
    }
}
