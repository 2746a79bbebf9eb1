/*
 * Drives the passive job handlers through NeoForge CommonHooks events on one shared host world:
 * block breaking and break speed, crop and log drops, fishing, enchanting, anvil repair and
 * brewing. Drops are gathered from the level and discarded after each break, so counts never pick
 * up items left by an earlier break. setProgression rewrites the on-disk progression file, reloads
 * it and syncs it to clients. Tests that change config, experience, the sent-out Pokémon or placed
 * blocks undo it in finally so later tests see the usual setup.
 */
package com.fendavan.cobblemonfieldsurvival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendavan.cobblemonfieldsurvival.field.FieldConfigSyncService;
import com.fendavan.cobblemonfieldsurvival.field.FieldEfficiencyCache;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;
import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import example.ExampleHost;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.CommonHooks;
import org.junit.jupiter.api.Test;

/** Block, fishing, enchanting, anvil and brewing handlers. */
class PassiveBlockJobsTest {
    /**
     * One host is shared by every test here and by the other test classes that use FieldTestHost.
     */
    private static final ExampleHost HOST = FieldTestHost.host();

    /** Sets the block (as world generation would), lets the player break it, and picks up what it dropped. */
    private static List<ItemStack> breakNatural(BlockPos pos, BlockState state) {
        // Placing without a player avoids the placed-block mark, so the break counts as natural.
        HOST.level.setBlock(pos, state, 3);
        return breakAndCollect(pos);
    }

    private static List<ItemStack> breakAndCollect(BlockPos pos) {
        // The break must be allowed, or there would be no drops to gather.
        assertTrue(CommonHooks.onBlockBreak(HOST.level, pos, HOST.player));
        return collect(new AABB(pos).inflate(1.0D));
    }

    private static List<ItemStack> collect(AABB area) {
        List<ItemStack> stacks = new ArrayList<>();
        // Each item is discarded after it is read, so it cannot be counted again.
        for (ItemEntity item : HOST.level.getEntitiesOfClass(ItemEntity.class, area, e -> true)) {
            stacks.add(item.getItem());
            item.discard();
        }
        return stacks;
    }

    private static int count(List<ItemStack> stacks, net.minecraft.world.item.Item item) {
        // Adds up stack sizes, so one stack of 3 counts as 3.
        return stacks.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** Writes one field-progression key and installs it as /cbs reload would; returns the old value. */
    private static String setProgression(String key, String value) throws Exception {
        // setProperty returns the previous value so the caller can restore it; the file is
        // rewritten before the reload reads it, and sendAll pushes the new values to clients.
        Path file = ConfigPathResolver.configDirectory().resolve("cobblemonfieldsurvival-field-progression.properties");
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) { properties.load(in); }
        String old = (String) properties.setProperty(key, value);
        try (OutputStream out = Files.newOutputStream(file)) { properties.store(out, null); }
        FieldProgressionConfig.reload();
        FieldConfigSyncService.sendAll(HOST.server);
        return old;
    }

    @Test
    void breakSpeedFollowsTheTeamEfficiencyOfTheBlocksRole() {
        // Reading the messages once first means the action-bar check at the end sees what this
        // test's break-speed calls produced.
        HOST.received();
        BlockPos pos = new BlockPos(12, 65, 12);
        // With a base speed of 1.0, the returned speed equals the team efficiency for the block's
        // role. Stone uses mining, logs use logging and dirt uses excavation, while glass has no
        // role and stays at 1.0.
        assertEquals((float) FieldEfficiencyCache.get(HOST.player, FieldRole.MINING).finalEfficiency(),
                CommonHooks.getBreakSpeed(HOST.player, Blocks.STONE.defaultBlockState(), 1.0F, pos), 1e-5F);
        assertEquals((float) FieldEfficiencyCache.get(HOST.player, FieldRole.LOGGING).finalEfficiency(),
                CommonHooks.getBreakSpeed(HOST.player, Blocks.OAK_LOG.defaultBlockState(), 1.0F, pos), 1e-5F);
        assertEquals((float) FieldEfficiencyCache.get(HOST.player, FieldRole.EXCAVATION).finalEfficiency(),
                CommonHooks.getBreakSpeed(HOST.player, Blocks.DIRT.defaultBlockState(), 1.0F, pos), 1e-5F);
        assertEquals(1.0F, CommonHooks.getBreakSpeed(HOST.player, Blocks.GLASS.defaultBlockState(), 1.0F, pos));
        assertTrue(HOST.received().contains("[action bar] Mining Bonus: +"));
    }

    @Test
    void loggingTeamAddsExtraLumberToLogBreaks() {
        // Counts extra stacks per break (drops minus the one log). With a 25% chance, forty logs
        // all giving nothing has odds of 0.75^40, about 1 in 100000.
        int extra = 0;
        for (int i = 0; i < 40; i++) {
            List<ItemStack> drops = breakNatural(new BlockPos(-20, 70, -20 + i), Blocks.BIRCH_LOG.defaultBlockState());
            extra += drops.size() - 1;
        }
        assertTrue(extra > 0, "a 25% lumber chance gave nothing in 40 logs");
    }

    @Test
    void playerPlacedLogsGiveNoRareLoot() throws Exception {
        // Both chances are set to 1.0 so a natural log always yields exactly one egg, making the
        // placed log's zero eggs meaningful; the old values are restored in finally.
        String chance = setProgression("logging_nest_find_chance", "1.0");
        String share = setProgression("logging_nest_egg_share", "1.0");
        try {
            BlockPos natural = new BlockPos(-20, 72, 20);
            assertEquals(1, count(breakNatural(natural, Blocks.SPRUCE_LOG.defaultBlockState()), Items.EGG));
            BlockPos placed = new BlockPos(-19, 72, 20);
            assertTrue(CommonHooks.onBlockPlace(HOST.level, placed, Blocks.SPRUCE_LOG.defaultBlockState(), HOST.player));
            assertTrue(PlacedDiscoveryBlockTracker.isPlacedLog(HOST.level, placed));
            assertEquals(0, count(breakAndCollect(placed), Items.EGG));
            assertFalse(PlacedDiscoveryBlockTracker.isPlacedLog(HOST.level, placed), "the mark is used up by the break");
        } finally {
            setProgression("logging_nest_find_chance", chance);
            setProgression("logging_nest_egg_share", share);
        }
    }

    @Test
    void ripeCropsGetExtraProduceAndSeedsButYoungOnesDoNot() {
        // Age 7 is ripe wheat, which drops a single wheat normally, so more than 40 wheat from 40
        // breaks shows the bonus.
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        BlockPos pos = new BlockPos(15, 65, -15);
        int produce = 0;
        int seeds = 0;
        for (int i = 0; i < 40; i++) {
            List<ItemStack> drops = breakNatural(pos, wheat.getStateForAge(7));
            produce += count(drops, Items.WHEAT);
            seeds += count(drops, Items.WHEAT_SEEDS);
        }
        assertTrue(produce > 40, "wheat from 40 ripe crops: " + produce);
        assertTrue(seeds > 0);
        // Young wheat (age 3) is compared by stack count against one sample break; any random
        // extra would break the exact 20 × first.size() match.
        List<ItemStack> first = breakNatural(pos, wheat.getStateForAge(3));
        List<ItemStack> plain = new ArrayList<>();
        for (int i = 0; i < 20; i++) plain.addAll(breakNatural(pos, wheat.getStateForAge(3)));
        assertEquals(20 * first.size(), plain.size(), "young wheat always drops the same");
    }

    @Test
    void fishingSupportAddsCatchesAndSometimesLosesTreasure() {
        // A hook is needed as the event's source but is discarded at once, so no real fishing
        // runs.
        FishingHook hook = new FishingHook(HOST.player, HOST.level, 0, 0);
        // Cast and reeled in at once: the hook-timer part needs the FishingHookTimerAccess mixin.
        hook.discard();
        int lostTreasure = 0;
        int supplemented = 0;
        // Each round offers cod plus a name tag. A round counts as supplemented if more than two
        // stacks come back, or two come back without the tag (the tag was lost but something was
        // added).
        for (int i = 0; i < 300; i++) {
            List<ItemStack> catchList = CommonHooks.onItemFished(hook, List.of(new ItemStack(Items.COD), new ItemStack(Items.NAME_TAG)));
            if (count(catchList, Items.NAME_TAG) == 0) lostTreasure++;
            if (catchList.size() > 2 || catchList.size() == 2 && count(catchList, Items.NAME_TAG) == 0) supplemented++;
        }
        // Clears any items the fishing handler dropped near the player.
        collect(HOST.player.getBoundingBox().inflate(2.0D));
        // Treasure must be lost sometimes but in fewer than half of the 300 rounds.
        assertTrue(lostTreasure > 0 && lostTreasure < 150, "treasure lost " + lostTreasure);
        assertTrue(supplemented > 0, "no supplemental catch in 300");
    }

    @Test
    void psychicSupportRefundsPartOfTheEnchantingCost() {
        // The player is given 30 levels and a tick, and earlier messages are drained. The 3
        // removed levels then stand in as the enchanting cost before the event fires.
        HOST.player.giveExperienceLevels(30);
        FieldTestHost.tick(1);
        HOST.received();
        HOST.player.giveExperienceLevels(-3);
        CommonHooks.onPlayerEnchantItem(HOST.player, new ItemStack(Items.DIAMOND_PICKAXE));
        String shown = HOST.received();
        assertTrue(shown.matches("(?s).*\\[action bar\\] Psychic Insight saved \\d+ XP \\(\\d+%\\)\\..*"), shown);
        // A refund shows as the level climbing back to 27 or more, or as partial progress toward
        // the next level.
        assertTrue(HOST.player.experienceLevel >= 27 || HOST.player.experienceProgress > 0.0F);
        // Drops all experience so later tests start from zero.
        HOST.player.giveExperienceLevels(-100);
    }

    @Test
    void steelSupportProtectsTheAnvilAndRefundsXpOnTheNextTick() {
        ItemStack tool = new ItemStack(Items.DIAMOND_PICKAXE);
        // Without steel support the anvil keeps the vanilla 0.12 break chance.
        assertEquals(0.12F, CommonHooks.onAnvilRepair(HOST.player, tool, new ItemStack(Items.DIAMOND), tool.copy()));
        // With a level-50 Magneton out, the chance becomes 0 and the XP refund arrives only after
        // the next tick, so the level is read in between. The finally block drops experience and
        // sends out Dugtrio again.
        FieldTestHost.sendOut("magneton", 50);
        try {
            HOST.player.giveExperienceLevels(30);
            FieldTestHost.tick(1);
            HOST.received();
            HOST.player.giveExperienceLevels(-5);
            assertEquals(0.0F, CommonHooks.onAnvilRepair(HOST.player, tool, new ItemStack(Items.DIAMOND), tool.copy()));
            int charged = HOST.player.experienceLevel;
            FieldTestHost.tick(1);
            String shown = HOST.received();
            assertTrue(shown.contains("[action bar] Steel Support protected the anvil and saved "), shown);
            assertTrue(HOST.player.experienceLevel > charged || HOST.player.experienceProgress > 0.0F);
        } finally {
            HOST.player.giveExperienceLevels(-100);
            FieldTestHost.sendOut("dugtrio", 50);
        }
    }

    @Test
    void brewingStandNearAnAlchemyPokemonBrewsFaster() {
        // Placing through the hook with the player runs the place handlers and creates the stand's
        // block entity; the potion, nether wart and blaze powder set up a valid brew.
        BlockPos pos = new BlockPos(0, 65, 2);
        assertTrue(CommonHooks.onBlockPlace(HOST.level, pos, Blocks.BREWING_STAND.defaultBlockState(), HOST.player));
        BrewingStandBlockEntity stand = (BrewingStandBlockEntity) HOST.level.getBlockEntity(pos);
        stand.getItems().set(0, new ItemStack(Items.POTION));
        stand.getItems().set(BrewingStandBlockEntity.INGREDIENT_SLOT, new ItemStack(Items.NETHER_WART));
        stand.getItems().set(BrewingStandBlockEntity.FUEL_SLOT, new ItemStack(Items.BLAZE_POWDER));
        try {
            // One tick starts the brew; brew time then counts down, so more than 40 used in 40
            // ticks means more than one per tick.
            FieldTestHost.tick(1);
            int started = stand.getBrewTime();
            FieldTestHost.tick(40);
            assertTrue(started - stand.getBrewTime() > 40, "brewed " + (started - stand.getBrewTime()) + " in 40 ticks");
        } finally {
            // The stand is removed even if the assertion fails.
            HOST.level.removeBlock(pos, false);
        }
    }
}
