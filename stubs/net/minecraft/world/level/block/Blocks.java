// Stand-in for Minecraft: the vanilla blocks the mod and the example world use, registered by id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollission().noLootTable().sound(SoundType.EMPTY)));
    /**
     * Stone is a DropExperienceBlock in this stub, rolling one cobblestone in code and keeping
     * stone under Silk Touch. In Minecraft, stone is a plain Block whose cobblestone drop comes
     * from its loot table.
     */
    public static final Block STONE = register("stone", new DropExperienceBlock(Properties.of().strength(1.5F, 6.0F), () -> Items.COBBLESTONE, 1, 1, false));
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(Properties.of().strength(3.0F, 6.0F)));
    public static final Block GRANITE = register("granite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F).randomTicks().sound(SoundType.GRASS)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().strength(0.6F).noOcclusion().sound(SoundType.GRAVEL)));
    /**
     * Sand and gravel are plain Block instances in this stub, whereas Minecraft builds them from
     * its falling-block class.
     */
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F).sound(SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).noOcclusion().noLootTable().sound(SoundType.GLASS)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F).sound(SoundType.WOOD)));
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(Properties.of().strength(2.0F).sound(SoundType.WOOD)));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(Properties.of().strength(2.0F).sound(SoundType.WOOD)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().strength(0.2F).randomTicks().noOcclusion().sound(SoundType.GRASS)));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(Properties.of().strength(0.2F).randomTicks().noOcclusion().sound(SoundType.GRASS)));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(Properties.of().strength(0.2F).randomTicks().noOcclusion().sound(SoundType.GRASS)));
    public static final Block OAK_SAPLING = register("oak_sapling", new BushBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.GRASS)));
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(Properties.of().replaceable().noCollission().instabreak().noLootTable().sound(SoundType.GRASS)));
    public static final Block DANDELION = register("dandelion", new BushBlock(Properties.of().noCollission().instabreak().sound(SoundType.GRASS)));
    public static final Block POPPY = register("poppy", new BushBlock(Properties.of().noCollission().instabreak().sound(SoundType.GRASS)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().replaceable().noCollission().strength(100.0F).noLootTable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().replaceable().noCollission().strength(100.0F).lightLevel(15).noLootTable()));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().replaceable().noCollission().instabreak().lightLevel(15).noLootTable().sound(SoundType.WOOL)));
    public static final Block SOUL_FIRE = register("soul_fire", new FireBlock(Properties.of().replaceable().noCollission().instabreak().lightLevel(10).noLootTable().sound(SoundType.WOOL)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Properties.of().strength(2.0F).noOcclusion().lightLevel(15).sound(SoundType.WOOD)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(Properties.of().strength(2.0F).noOcclusion().lightLevel(10).sound(SoundType.WOOD)));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollission().strength(4.0F).sound(SoundType.WOOL)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().replaceable().noCollission().strength(0.1F).sound(SoundType.SNOW)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(0.2F).sound(SoundType.SNOW)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(Properties.of().randomTicks().noCollission().sound(SoundType.SWEET_BERRY_BUSH)));
    public static final Block WHITE_BED = register("white_bed", new BedBlock(Properties.of().strength(0.2F).noOcclusion().sound(SoundType.WOOD)));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.CROP), () -> Items.WHEAT));
    public static final Block CARROTS = register("carrots", new CropBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.CROP)));
    public static final Block POTATOES = register("potatoes", new CropBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.CROP)));
    public static final Block BEETROOTS = register("beetroots", new CropBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.CROP), () -> Items.BEETROOT));
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock(Properties.of().strength(0.5F).lightLevel(1).noOcclusion()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(Properties.of().strength(1.5F).sound(SoundType.AMETHYST)));
    /**
     * In this stub the two numbers after the supplier are the count range of the dropped item.
     * Minecraft's DropExperienceBlock instead takes an experience range, for example 0 to 2 for
     * coal ore, and takes its drops from loot tables.
     */
    public static final Block COAL_ORE = register("coal_ore", new DropExperienceBlock(Properties.of().strength(3.0F, 3.0F), () -> Items.COAL, 1, 1, true));
    public static final Block IRON_ORE = register("iron_ore", new DropExperienceBlock(Properties.of().strength(3.0F, 3.0F), () -> Items.RAW_IRON, 1, 1, true));
    public static final Block COPPER_ORE = register("copper_ore", new DropExperienceBlock(Properties.of().strength(3.0F, 3.0F), () -> Items.RAW_COPPER, 2, 5, true));
    public static final Block GOLD_ORE = register("gold_ore", new DropExperienceBlock(Properties.of().strength(3.0F, 3.0F), () -> Items.RAW_GOLD, 1, 1, true));
    public static final Block REDSTONE_ORE = register("redstone_ore", new DropExperienceBlock(Properties.of().strength(3.0F, 3.0F), () -> Items.REDSTONE, 4, 5, true));
    public static final Block LAPIS_ORE = register("lapis_ore", new DropExperienceBlock(Properties.of().strength(3.0F, 3.0F), () -> Items.LAPIS_LAZULI, 4, 9, true));
    public static final Block DIAMOND_ORE = register("diamond_ore", new DropExperienceBlock(Properties.of().strength(3.0F, 3.0F), () -> Items.DIAMOND, 1, 1, true));
    public static final Block EMERALD_ORE = register("emerald_ore", new DropExperienceBlock(Properties.of().strength(3.0F, 3.0F), () -> Items.EMERALD, 1, 1, true));
    public static final Block ICE = register("ice", new Block(Properties.of().strength(0.5F).noOcclusion().noLootTable().sound(SoundType.GLASS)));
    public static final Block SPONGE = register("sponge", new Block(Properties.of().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block IRON_BARS = register("iron_bars", new Block(Properties.of().strength(5.0F, 6.0F).noOcclusion()));
    /**
     * Anvil, hopper and iron bars are plain Block instances in this stub, while Minecraft gives
     * each of them its own block class.
     */
    public static final Block ANVIL = register("anvil", new Block(Properties.of().strength(5.0F, 1200.0F).noOcclusion()));
    public static final Block HOPPER = register("hopper", new Block(Properties.of().strength(3.0F, 4.8F).noOcclusion()));
    public static final Block LIGHTNING_ROD = register("lightning_rod", new Block(Properties.of().strength(3.0F, 6.0F).noOcclusion()));
    public static final Block RED_BED = register("red_bed", new BedBlock(Properties.of().strength(0.2F).noOcclusion().sound(SoundType.WOOD)));

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
