// Stand-in for Minecraft: the vanilla items the mod names or looks up by id (and those the stand-in's blocks, loot and recipes use), registered by id.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers each listed vanilla item under the minecraft namespace as the class loads, with block
 * items named after their block's registry path; unlike the game, tools, weapons, boots, buckets,
 * potions and beds are plain Item or BlockItem objects rather than their specialised item classes,
 * and foods carry only nutrition and saturation.
 */
public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item STONE = block(Blocks.STONE);
    public static final Item DEEPSLATE = block(Blocks.DEEPSLATE);
    public static final Item GRANITE = block(Blocks.GRANITE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item COARSE_DIRT = block(Blocks.COARSE_DIRT);
    public static final Item PODZOL = block(Blocks.PODZOL);
    public static final Item FARMLAND = block(Blocks.FARMLAND);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item BIRCH_LOG = block(Blocks.BIRCH_LOG);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);
    public static final Item BIRCH_LEAVES = block(Blocks.BIRCH_LEAVES);
    public static final Item SPRUCE_LEAVES = block(Blocks.SPRUCE_LEAVES);
    public static final Item OAK_SAPLING = block(Blocks.OAK_SAPLING);
    public static final Item DANDELION = block(Blocks.DANDELION);
    public static final Item POPPY = block(Blocks.POPPY);
    public static final Item CAMPFIRE = block(Blocks.CAMPFIRE);
    public static final Item SOUL_CAMPFIRE = block(Blocks.SOUL_CAMPFIRE);
    public static final Item COBWEB = block(Blocks.COBWEB);
    public static final Item SNOW = block(Blocks.SNOW);
    public static final Item SNOW_BLOCK = block(Blocks.SNOW_BLOCK);
    public static final Item BREWING_STAND = block(Blocks.BREWING_STAND);
    public static final Item AMETHYST_BLOCK = block(Blocks.AMETHYST_BLOCK);
    public static final Item COAL_ORE = block(Blocks.COAL_ORE);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item COPPER_ORE = block(Blocks.COPPER_ORE);
    public static final Item GOLD_ORE = block(Blocks.GOLD_ORE);
    public static final Item REDSTONE_ORE = block(Blocks.REDSTONE_ORE);
    public static final Item LAPIS_ORE = block(Blocks.LAPIS_ORE);
    public static final Item DIAMOND_ORE = block(Blocks.DIAMOND_ORE);
    public static final Item EMERALD_ORE = block(Blocks.EMERALD_ORE);
    public static final Item WHITE_BED = register("white_bed", new BlockItem(Blocks.WHITE_BED, new Item.Properties().stacksTo(1)));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new ItemNameBlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item CARROT = register("carrot", new ItemNameBlockItem(Blocks.CARROTS, new Item.Properties().food(food(3, 0.6F))));
    public static final Item POTATO = register("potato", new ItemNameBlockItem(Blocks.POTATOES, new Item.Properties().food(food(1, 0.3F))));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new ItemNameBlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item SWEET_BERRIES = register("sweet_berries", new ItemNameBlockItem(Blocks.SWEET_BERRY_BUSH, new Item.Properties().food(food(2, 0.1F))));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(food(4, 0.3F))));
    /**
     * The game's golden apple can always be eaten and grants regeneration and absorption, and the
     * enchanted one has more effects; these stubs give only nutrition and saturation.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(food(4, 1.2F))));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().food(food(4, 1.2F))));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item COOKIE = register("cookie", new Item(new Item.Properties().food(food(2, 0.1F))));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(new Item.Properties().food(food(8, 0.3F))));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(food(6, 1.2F))));
    /**
     * Eating the game's stew gives back a bowl; nothing here returns one.
     */
    public static final Item RABBIT_STEW = register("rabbit_stew", new Item(new Item.Properties().stacksTo(1).food(food(10, 0.6F))));
    public static final Item BEETROOT_SOUP = register("beetroot_soup", new Item(new Item.Properties().stacksTo(1).food(food(6, 0.6F))));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(food(3, 0.3F))));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(food(8, 0.8F))));
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties().food(food(2, 0.3F))));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(new Item.Properties().food(food(6, 0.6F))));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties().food(food(3, 0.3F))));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(new Item.Properties().food(food(8, 0.8F))));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties().food(food(2, 0.3F))));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item(new Item.Properties().food(food(6, 0.8F))));
    public static final Item RABBIT = register("rabbit", new Item(new Item.Properties().food(food(3, 0.3F))));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item COD = register("cod", new Item(new Item.Properties().food(food(2, 0.1F))));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties().food(food(2, 0.1F))));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties().food(food(6, 0.8F))));
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item(new Item.Properties().food(food(1, 0.1F))));
    /**
     * The game's pufferfish poisons and nauseates the eater; this stub has no effects.
     */
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties().food(food(1, 0.1F))));
    public static final Item DRIED_KELP = register("dried_kelp", new Item(new Item.Properties().food(food(1, 0.3F))));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties().food(food(1, 0.6F))));
    public static final Item GLOW_BERRIES = register("glow_berries", new Item(new Item.Properties().food(food(2, 0.1F))));
    /**
     * The game's honey bottle leaves a glass bottle and clears poison; this one does neither.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().stacksTo(16).food(food(6, 0.1F))));
    public static final Item MELON_SLICE = register("melon_slice", new Item(new Item.Properties().food(food(2, 0.3F))));
    /**
     * The game's rotten flesh often causes hunger; this stub carries no effect.
     */
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(food(4, 0.1F))));
    /**
     * In the game these are axe, pickaxe, fishing-rod, bow and armour items with their own use
     * behaviour; here they are plain items that only have durability.
     */
    public static final Item WOODEN_AXE = register("wooden_axe", new Item(new Item.Properties().durability(59)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item(new Item.Properties().durability(131)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().durability(1561)));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(new Item.Properties().durability(2031)));
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item(new Item.Properties().durability(65)));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item LILY_PAD = register("lily_pad", new Item(new Item.Properties()));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item INK_SAC = register("ink_sac", new Item(new Item.Properties()));
    public static final Item TRIPWIRE_HOOK = register("tripwire_hook", new Item(new Item.Properties()));
    public static final Item BAMBOO = register("bamboo", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item NAUTILUS_SHELL = register("nautilus_shell", new Item(new Item.Properties()));
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties()));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item ECHO_SHARD = register("echo_shard", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item HONEYCOMB = register("honeycomb", new Item(new Item.Properties()));
    public static final Item DRAGON_BREATH = register("dragon_breath", new Item(new Item.Properties()));
    public static final Item TURTLE_SCUTE = register("turtle_scute", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item NETHER_WART = register("nether_wart", new Item(new Item.Properties()));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item PUMPKIN = register("pumpkin", new Item(new Item.Properties()));
    public static final Item KELP = register("kelp", new Item(new Item.Properties()));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1)));

    private Items() {}

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static FoodProperties food(int nutrition, float saturationModifier) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier).build();
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
