/*
 * Runs each resource job by typing the action command for one Pokemon's UUID, ticking a fixed
 * number of ticks, and returning the command reply together with the chat received meanwhile. Each
 * test then checks dropped item entities, blocks, food freshness, stamina or mastery. Setup marks
 * the food-freshness integration as loaded once before any test runs. After each test every order
 * is set to idle and all item entities in the test box are discarded, so item counts start from
 * zero. member reuses a party Pokemon of the species or sends out a level-40 one.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.elcuruxa.foodspoil.data.FoodData;
import com.elcuruxa.foodspoil.data.FreshnessState;
import com.fendavan.cobblemonfieldsurvival.integration.FoodSpoilIntegration;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /cbsnative action resource jobs through the command, then ticks. */
class NativeResourceJobsTest {
    /**
     * The shared host, fetched once for the class; all tests use its level, party and chat.
     */
    private static ExampleHost host;

    @BeforeAll
    static void start() {
        host = FieldTestHost.host();
        // Food Spoilage is installed for this class (its stand-in is listed before anything asks for it).
        ModList.get().addLoaded("foodspoil");
        // Drains messages left from startup so the first test's output holds only its own lines.
        host.received();
    }

    @AfterEach
    void stopAndClear() {
        FieldTestHost.run("/cbsnative action all idle");
        // Dropped food and catches left by one test would otherwise be eaten, cooked or counted by
        // the next.
        for (Entity entity : items()) entity.discard();
        host.received();
    }

    private static String act(PokemonEntity entity, String action, int ticks) {
        String out = FieldTestHost.run("/cbsnative action " + entity.getUUID() + " " + action);
        FieldTestHost.tick(ticks);
        // Chat received during the ticks is appended to the reply, so asserts can match start and
        // finish messages in one string.
        return out + host.received();
    }

    private static PokemonEntity member(String species) {
        for (Pokemon pokemon : host.party) {
            // Species names compare without case; the party is searched first, so a party member
            // is used before a new Pokemon is sent out.
            if (pokemon.getSpecies().getName().equalsIgnoreCase(species)) return pokemon.getEntity();
        }
        return FieldTestHost.sendOut(species, 40);
    }

    private static ItemEntity drop(ItemStack stack, double x, double z) {
        // Items are dropped at y 65, the level the tests stand on.
        ItemEntity item = new ItemEntity(host.level, x, 65, z, stack);
        host.level.addFreshEntity(item);
        return item;
    }

    private static List<ItemEntity> items() {
        List<ItemEntity> found = new ArrayList<>();
        // Only items inside x and z -40..40, y 50..90 are found; anything outside is neither
        // counted nor removed after a test.
        for (Entity entity : host.level.getEntities((Entity) null, new AABB(-40, 50, -40, 40, 90, 40))) {
            if (entity instanceof ItemEntity item && !item.isRemoved()) found.add(item);
        }
        return found;
    }

    private static int dropped(net.minecraft.world.item.Item kind) {
        int count = 0;
        // Sums stack sizes, not entities: one entity holding 2 cooked beef counts as 2.
        for (ItemEntity item : items()) if (item.getItem().is(kind)) count += item.getItem().getCount();
        return count;
    }

    private static String hud() {
        StringBuilder text = new StringBuilder();
        // Each text drawn in one rendered frame becomes its own line, which is where the feed
        // toast is looked for.
        host.client.renderFrame(0, 0, 0).texts().forEach(drawn -> text.append(drawn.text()).append('\n'));
        return text.toString();
    }

    @Test
    void eatWalksToDroppedFoodEatsItAndShowsTheFeedToast() {
        // Three cooked beef near Charizard; after 60 ticks at least one must be eaten and the
        // toast must report the friendship gain.
        ItemEntity beef = drop(new ItemStack(Items.COOKED_BEEF, 3), 2, 3);
        String out = act(member("charizard"), "eat", 60);
        assertTrue(out.contains("Charizard started Eat."), out);
        assertTrue(beef.getItem().getCount() < 3, "beef left: " + beef.getItem().getCount());
        String toast = hud();
        assertTrue(toast.contains("Charizard ate") && toast.contains("Friendship +"), toast);
    }

    @Test
    void eatIgnoresFoodOutsideThePokemonsDiet() {
        ItemEntity apple = drop(new ItemStack(Items.APPLE, 2), 2, 3);
        // An apple is outside Charizard's diet, so both apples must still be there after 40 ticks.
        act(member("charizard"), "eat", 40);
        assertEquals(2, apple.getItem().getCount());
    }

    @Test
    void cookTurnsDroppedRawFoodIntoCookedFood() {
        drop(new ItemStack(Items.BEEF, 2), -1, 2);
        String out = act(member("charizard"), "cook", 250);
        assertTrue(out.contains("Charizard cooked 2 items"), out);
        assertEquals(0, dropped(Items.BEEF));
        assertEquals(2, dropped(Items.COOKED_BEEF));
    }

    @Test
    void cookWarmsDroppedFrozenFoodThatHasNoRecipe() {
        // Cooked cod has no cooking recipe, so a frozen stack can only be warmed, and it must not
        // become spoiled by that.
        ItemStack cod = new ItemStack(Items.COOKED_COD, 2);
        FoodData.initializeFreshFood(cod, host.level.getGameTime());
        FoodData.setState(cod, FreshnessState.FROZEN);
        ItemEntity item = drop(cod, -1, 2);
        String out = act(member("charizard"), "cook", 250);
        assertTrue(out.contains("Charizard warmed 2 food items"), out);
        assertFalse(FoodSpoilIntegration.isSpoiled(item.getItem()), FoodSpoilIntegration.stateName(item.getItem()));
    }

    @Test
    void fillWaterFillsADroppedBucket() {
        drop(new ItemStack(Items.BUCKET), 2, -1);
        // One empty bucket in reach gives exactly one water bucket.
        String out = act(member("blastoise"), "fill_water", 120);
        assertTrue(out.contains("Blastoise filled Water Bucket with Water Gun"), out);
        assertEquals(1, dropped(Items.WATER_BUCKET));
    }

    @Test
    void extinguishPutsOutTheNearestFireBlock() {
        BlockPos fire = new BlockPos(-3, 65, 3);
        // A fire block placed near Blastoise must be air within 80 ticks.
        host.level.setBlock(fire, Blocks.FIRE.defaultBlockState(), 3);
        act(member("blastoise"), "extinguish", 80);
        assertTrue(host.level.getBlockState(fire).isAir(), host.level.getBlockState(fire).toString());
    }

    @Test
    void growAdvancesAYoungCropNearby() {
        BlockPos crop = new BlockPos(-2, 65, 8);
        // Wheat at age 0; any age above 0 afterwards shows growth was applied.
        host.level.setBlock(crop, ((CropBlock) Blocks.WHEAT).getStateForAge(0), 3);
        // A new task grows as soon as it reaches the crop, not once the engine's tick count passes a cooldown.
        String out = act(member("venusaur"), "grow", 20);
        assertTrue(out.contains("Venusaur encouraged growth across"), out);
        assertTrue(((CropBlock) Blocks.WHEAT).getAge(host.level.getBlockState(crop)) > 0);
    }

    @Test
    void harvestGathersRipeWheatAndIsRefusedWithoutMobGriefing() {
        GameRules.BooleanValue griefing = host.level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        // With mobGriefing off the order is refused outright. The rule is turned back on in
        // finally, so a failed assertion does not leave it off for the harvest that follows or for
        // later tests.
        griefing.set(false, host.server);
        try {
            String refused = act(member("venusaur"), "harvest", 20);
            assertTrue(refused.contains("Harvest requires mobGriefing to be enabled."), refused);
        } finally {
            griefing.set(true, host.server);
        }
        // Counted before the harvest, so the check only needs fewer ripe crops afterwards, not a
        // set number.
        int ripe = ripeWheat();
        String out = act(member("venusaur"), "harvest", 300);
        assertTrue(out.contains("Crops harvested:"), out);
        assertTrue(ripeWheat() < ripe, "ripe wheat left: " + ripeWheat());
    }

    private static int ripeWheat() {
        int ripe = 0;
        // Counts ripe wheat in x -2..2, z 6..8 at y 65, where the test world is expected to hold a
        // field.
        for (int x = -2; x <= 2; x++) {
            for (int z = 6; z <= 8; z++) {
                var state = host.level.getBlockState(new BlockPos(x, 65, z));
                if (state.is(Blocks.WHEAT) && ((CropBlock) Blocks.WHEAT).isMaxAge(state)) ripe++;
            }
        }
        return ripe;
    }

    @Test
    void treeChopFindsTheOakAndFellsItLogByLog() {
        String out = act(member("scyther"), "tree_chop", 500);
        assertTrue(out.contains("Scyther started searching for trees."), out);
        assertTrue(out.contains("Scyther found a tree and started chopping it."), out);
        assertTrue(out.contains("Scyther finished harvesting the tree"), out);
        // The tree at -6,-6 stands 5 logs high, y 65 to 69; every log must be gone and at least 5
        // dropped.
        for (int dy = 0; dy < 5; dy++) assertFalse(host.level.getBlockState(new BlockPos(-6, 65 + dy, -6)).is(Blocks.OAK_LOG));
        assertTrue(dropped(Items.OAK_LOG) >= 5);
    }

    @Test
    void treeChopIsRefusedForASpeciesThatCannotCutWood() {
        // Charizard cannot cut wood, so the order is refused at once and one tick is enough.
        String out = act(member("charizard"), "tree_chop", 1);
        assertTrue(out.contains("No eligible summoned Pokémon can perform Tree Chop."), out);
    }

    @Test
    void cleanseRestoresADroppedSpoilingFoodStack() {
        assertTrue(FoodSpoilIntegration.available());
        ItemStack bread = new ItemStack(Items.BREAD, 2);
        FoodData.initializeFreshFood(bread, host.level.getGameTime());
        // Sets the bread's freshness to 10 before marking it spoiling, so the cleanse has a known
        // starting point to add to.
        FoodData.saveSnapshot(bread, 10F, host.level.getGameTime());
        FoodData.setState(bread, FreshnessState.SPOILING);
        ItemEntity item = drop(bread, 1, -2);
        String out = act(member("venusaur"), "cleanse", 200);
        assertTrue(out.contains("Venusaur cleansed a batch of 2 food items"), out);
        // Poison (Venusaur) adds 10–30 points to the 10 the bread had (less the decay until the cleanse).
        float freshness = FoodData.calculateFreshness(item.getItem(), host.level.getGameTime(), 0F, host.level);
        // The bounds follow from that start: the least gain, 10, gives 20 less some decay, so 19.8
        // leaves room for it; the most gain, 30, gives 40.
        assertTrue(freshness >= 19.8F && freshness <= 40F, "freshness " + freshness);
    }

    @Test
    void freezeFreezesADroppedBatchOfFood() {
        ItemStack cod = new ItemStack(Items.COOKED_COD, 3);
        FoodData.initializeFreshFood(cod, host.level.getGameTime());
        FoodData.saveSnapshot(cod, 50F, host.level.getGameTime());
        ItemEntity fish = drop(cod, 1, -2);
        // Glalie is sent out for this test alone as the Ice Pokemon.
        String out = act(FieldTestHost.sendOut("glalie", 40), "freeze", 120);
        assertTrue(out.contains("Glalie froze a batch of 3 food items"), out);
        assertEquals("FROZEN", FoodSpoilIntegration.stateName(fish.getItem()));
        // The freeze keeps the 50 the cod had (less the decay until then), not a full 100.
        float freshness = FoodData.calculateFreshness(fish.getItem(), host.level.getGameTime(), 0F, host.level);
        // Freezing keeps the snapshot of 50, so only decay before the freeze can lower it, hence
        // 49.9 to 50.
        assertTrue(freshness >= 49.9F && freshness <= 50F, "freshness " + freshness);
    }

    @Test
    void staminaRecoveryRefillsANearbyAllyThenCoolsDown() {
        Pokemon pidgeot = member("pidgeot").getPokemon();
        // All members are refilled first, so only Pidgeot at 10 and Alakazam 2 below maximum have
        // room to gain.
        for (Pokemon pokemon : host.party) PokemonStaminaAccess.set(pokemon, PokemonStaminaAccess.maximum(pokemon));
        PokemonStaminaAccess.set(pidgeot, 10.0);
        // Alakazam is full again after the first pulse; the report still counts it.
        Pokemon alakazam = member("alakazam").getPokemon();
        PokemonStaminaAccess.set(alakazam, PokemonStaminaAccess.maximum(alakazam) - 2.0);
        PokemonEntity clefable = FieldTestHost.sendOut("clefable", 40);
        String out = act(clefable, "stamina_recovery", 200);
        assertTrue(out.contains("Clefable began restoring nearby Pokémon's stamina."), out);
        assertTrue(PokemonStaminaAccess.current(pidgeot) > 10.0, "stamina " + PokemonStaminaAccess.current(pidgeot));
        assertTrue(out.contains(" stamina to 2 nearby Pokémon."), out);
        // Run straight after the first pulse, so the cooldown is still active and the order is
        // refused with the wait time.
        String again = act(clefable, "stamina_recovery", 1);
        assertTrue(again.contains("Stamina Recovery is ready again in"), again);
    }

    @Test
    void repairMendsADroppedDamagedTool() {
        ItemStack pickaxe = new ItemStack(Items.IRON_PICKAXE);
        // Damage 100 on an iron pickaxe; any lower value afterwards shows the repair happened.
        pickaxe.setDamageValue(100);
        ItemEntity item = drop(pickaxe, 2, 1);
        String out = act(FieldTestHost.sendOut("magneton", 40), "repair", 120);
        assertTrue(out.contains("Magneton repaired"), out);
        assertTrue(item.getItem().getDamageValue() < 100);
    }

    @Test
    void fishFindsThePondAndBringsBackACatch() throws Exception {
        // Appending fixes the fishing wait at 20 ticks, so a catch can arrive within the 300 ticks
        // below; the reload makes it take effect.
        Files.writeString(FieldTestHost.configDir().resolve("cobblemonfieldsurvival-standalone-actions.properties"),
                "\nfish_minimum_wait_ticks=20\nfish_maximum_wait_ticks=20\n", StandardOpenOption.APPEND);
        FieldTestHost.run("/cbs reload");
        PokemonEntity blastoise = member("blastoise");
        // Fishing mastery is read before fishing so the check after it needs only a rise, not an
        // exact amount.
        double mastery = FieldMastery.xp(blastoise.getPokemon(), FieldMastery.Type.FISHING);
        String out = act(blastoise, "fish", 300);
        assertTrue(out.contains("Blastoise started Fish."), out);
        assertFalse(items().isEmpty(), "no catch was delivered");
        assertTrue(FieldMastery.xp(blastoise.getPokemon(), FieldMastery.Type.FISHING) > mastery);
    }

    @Test
    void scoutReportsTheNearestForestAndRefusesLockedOrUnknownTargets() {
        // Paints a small forest at x 60..64, z 0..4; the report expects 60, 64, 0, its lowest
        // corner at y 64.
        host.level.fillBiome(new BlockPos(60, 60, 0), new BlockPos(64, 68, 4), Biomes.holder(Biomes.FOREST));
        PokemonEntity pidgeot = member("pidgeot");
        PokemonStaminaAccess.set(pidgeot.getPokemon(), PokemonStaminaAccess.maximum(pidgeot.getPokemon()));
        String out = FieldTestHost.run("/cbsnative scouttarget " + pidgeot.getUUID() + " biome_forest");
        FieldTestHost.tick(300);
        out += host.received();
        assertTrue(out.contains("Nearest forest: 60, 64, 0"), out);
        // An unknown destination is refused when the command runs, with no ticks, while a locked
        // one like stronghold is only refused after the scout has worked through its ticks.
        String unknown = FieldTestHost.run("/cbsnative scouttarget " + pidgeot.getUUID() + " volcano");
        assertTrue(unknown.contains("Unknown Scout destination: volcano."), unknown);
        String locked = FieldTestHost.run("/cbsnative scouttarget " + pidgeot.getUUID() + " stronghold");
        FieldTestHost.tick(300);
        locked += host.received();
        assertTrue(locked.contains("requires a higher-level Pokemon"), locked);
        BlockPos roof = host.player.blockPosition().above(3);
        // A block 3 above the player takes away open sky, so Scout is refused; finally removes it
        // again.
        host.level.setBlock(roof, Blocks.STONE.defaultBlockState(), 3);
        try {
            String covered = act(pidgeot, "scout", 2);
            assertTrue(covered.contains("Scout needs open sky above the player."), covered);
        } finally {
            host.level.setBlock(roof, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
