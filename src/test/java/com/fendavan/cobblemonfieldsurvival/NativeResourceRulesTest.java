/*
 * Checks the pure rule helpers behind the resource actions, plus tree detection in a live level,
 * against the shared FieldTestHost world and party. Party members are fetched by slot, so each
 * test depends on the host's fixed party order. Some calls write state that later calls in the
 * same test read back: the favourite-food reroll and sync, and the recorded feeds. The tree test
 * leaves its placed blocks in the shared level.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.action.CookingBatchRules;
import com.fendavan.cobblemonfieldsurvival.action.FishingWaterSearch;
import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;
import com.fendavan.cobblemonfieldsurvival.scout.ScoutTargetRules;
import example.ExampleHost;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.CommonHooks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the resource actions rest on: diets and favourites, cooking batches, trees, fishing water, scout targets. */
class NativeResourceRulesTest {
    /**
     * Returns the party Pokémon at that slot from the shared host; the tests use slots 0, 2, 3 and
     * 4 and name them after what they hold.
     */
    private static Pokemon member(int slot) {
        return FieldTestHost.host().party.get(slot);
    }

    @Test
    void dietMatchesTheFavouriteBerryFirstThenTypeListsAndNormalTypesTakeAnyVanillaFood() {
        Pokemon charizard = member(0), pidgeot = member(3);
        // Charizard's lists give raw beef 8 fullness and reject an apple, while Pidgeot below
        // accepts an apple for 10 but still rejects a stick, so not every vanilla item counts as
        // food.
        assertEquals(8, PokemonFoodRegistry.match(charizard, "minecraft:beef", true).fullness());
        assertNull(PokemonFoodRegistry.match(charizard, "minecraft:apple", true));
        // A matched favourite berry outranks the type lists and carries both fullness (20) and a
        // friendship gain (3).
        PokemonFoodRegistry.FoodEntry berry = PokemonFoodRegistry.match(charizard, "cobblemon:spelon_berry", false);
        assertEquals(20, berry.fullness());
        assertEquals(3, berry.friendship());
        PokemonFoodRegistry.FoodEntry apple = PokemonFoodRegistry.match(pidgeot, "minecraft:apple", true);
        assertEquals(10, apple.fullness());
        assertNull(PokemonFoodRegistry.match(pidgeot, "minecraft:stick", false));
    }

    @Test
    void favouriteFoodIsStableRerollsToAnotherAndAcceptsOnlyHigherTiers() {
        Pokemon venusaur = member(2);
        // The first call picks a favourite and later calls must return the same one; it must not
        // be a berry.
        String favourite = PokemonFoodRegistry.favoriteFood(venusaur);
        assertFalse(favourite.isBlank());
        assertEquals(favourite, PokemonFoodRegistry.favoriteFood(venusaur));
        assertFalse(PokemonFoodRegistry.isBerryItem(favourite));
        // Rerolling with seed 7 must land on a different food and store it, since the next
        // favoriteFood call returns the rerolled value.
        String rerolled = PokemonFoodRegistry.rerollFavorite(venusaur, 7L);
        assertNotEquals(favourite, rerolled);
        assertEquals(rerolled, PokemonFoodRegistry.favoriteFood(venusaur));

        Pokemon charizard = member(0);
        // Syncing by the UUID string sets the favourite directly, so the tier checks below do not
        // depend on a random pick.
        PokemonFoodRegistry.synchronizeFavorite(charizard.getUuid().toString(), "minecraft:beef");
        assertEquals("minecraft:beef", PokemonFoodRegistry.favoriteFood(charizard));
        // Cooked beef satisfies a raw-beef favourite at a higher fullness (14 against 8 for raw
        // beef as a plain match); coal matches nothing.
        assertEquals(14, PokemonFoodRegistry.favoriteMatch(charizard, new ItemStack(Items.COOKED_BEEF)).fullness());
        assertNull(PokemonFoodRegistry.favoriteMatch(charizard, new ItemStack(Items.COAL)));
        // Tiers only go up: raw to cooked beef is accepted, cooked to raw is not, and apple to
        // enchanted golden apple is accepted.
        assertTrue(PokemonFoodRegistry.acceptsFavoriteFoodTier("minecraft:beef", "minecraft:cooked_beef"));
        assertFalse(PokemonFoodRegistry.acceptsFavoriteFoodTier("minecraft:cooked_beef", "minecraft:beef"));
        assertTrue(PokemonFoodRegistry.acceptsFavoriteFoodTier("minecraft:apple", "minecraft:enchanted_golden_apple"));
        // Berry detection is not a substring test: candied berry is excluded while vanilla sweet
        // berries count.
        assertFalse(PokemonFoodRegistry.isBerryItem("cobblemon:candied_berry"));
        assertTrue(PokemonFoodRegistry.isBerryItem("minecraft:sweet_berries"));
        // A type list maps to one berry id, including a two-type list.
        assertEquals("cobblemon:pomeg_berry", PokemonFoodRegistry.favoriteBerryForTypes(List.of("sound")));
        assertEquals("cobblemon:durin_berry", PokemonFoodRegistry.favoriteBerryForTypes(List.of("grass", "poison")));
    }

    @Test
    void feedingWindowCountsMealsAndRestartsWhenTheWindowHasPassed() {
        Pokemon alakazam = member(4);
        // With a limit of 3 per 24000-tick window, two feeds at 1000 and 2000 leave 1 at tick
        // 20000, and a third leaves 0. At 25000 the window opened at 1000 has run out (1000 +
        // 24000), so all 3 return; a time of 500, before the first recorded feed, also reports 3.
        assertEquals(3, PokemonFoodRegistry.remainingFeeds(alakazam, 1000L, 3, 24000L));
        PokemonFoodRegistry.recordFeed(alakazam, 1000L, 24000L);
        PokemonFoodRegistry.recordFeed(alakazam, 2000L, 24000L);
        assertEquals(1, PokemonFoodRegistry.remainingFeeds(alakazam, 20000L, 3, 24000L));
        PokemonFoodRegistry.recordFeed(alakazam, 3000L, 24000L);
        assertEquals(0, PokemonFoodRegistry.remainingFeeds(alakazam, 3000L, 3, 24000L));
        assertEquals(3, PokemonFoodRegistry.remainingFeeds(alakazam, 25000L, 3, 24000L));
        assertEquals(3, PokemonFoodRegistry.remainingFeeds(alakazam, 500L, 3, 24000L));
    }

    @Test
    void cookingBatchUsesTheStackCostForTwoOrMoreAndCooksWhatStaminaAffords() {
        // One item is charged the single cost 3.0 even though the stack cost 1.5 is cheaper. Four
        // items use the stack cost 2.5 each for 10.0 in total, exactly the 10.0 available.
        assertEquals(new CookingBatchRules.Plan(1, 3.0, 3.0), CookingBatchRules.plan(1, 10.0, 3.0, 1.5));
        assertEquals(new CookingBatchRules.Plan(4, 2.5, 10.0), CookingBatchRules.plan(4, 10.0, 3.0, 2.5));
        // Five items at 1.5 each with 4.0 available shrink to the 2 that fit (2 × 1.5 = 3.0, while
        // 3 × 1.5 = 4.5 would not).
        assertEquals(2, CookingBatchRules.plan(5, 4.0, 3.0, 1.5).items());
        assertEquals(new CookingBatchRules.Plan(6, 0.0, 0.0), CookingBatchRules.plan(6, 0.0, 3.0, Double.NaN));
        // A NaN second argument or a request for zero items both yield a plan with no items.
        assertEquals(0, CookingBatchRules.plan(3, Double.NaN, 1.0, 1.0).items());
        assertEquals(0, CookingBatchRules.plan(0, 50.0, 1.0, 1.0).items());
    }

    @Test
    void treeDetectionNeedsConnectedNaturalLogsUnderACanopy() {
        ExampleHost host = FieldTestHost.host();
        BlockPos tree = new BlockPos(18, 65, 18);
        // Builds a four-log trunk (y 65 to 68), one branch log touching the trunk's top only
        // diagonally at (19, 68, 19), and a ring of eight leaves at y 69 with the centre left
        // empty.
        for (int dy = 0; dy < 4; dy++) host.level.setBlock(tree.above(dy), Blocks.OAK_LOG.defaultBlockState(), 3);
        host.level.setBlock(tree.offset(1, 3, 1), Blocks.OAK_LOG.defaultBlockState(), 3);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) host.level.setBlock(tree.offset(dx, 4, dz), Blocks.OAK_LEAVES.defaultBlockState(), 3);
            }
        }
        // Starting from a middle log with a limit of 192, the detector must collect all 5 logs,
        // the diagonal branch included, and list the base first.
        NaturalTreeDetector.Result natural = NaturalTreeDetector.detect(host.level, tree.above(2), 192);
        assertTrue(natural.valid(), natural.reason());
        assertEquals(5, natural.logs().size());
        assertEquals(tree, natural.logs().getFirst());
        // Searching down from the top log returns the trunk base.
        assertEquals(tree, NaturalTreeDetector.lowestTrunk(host.level, tree.above(3)));
        // With a limit of 4, the 5-log tree no longer passes.
        assertFalse(NaturalTreeDetector.detect(host.level, tree, 4).valid());

        BlockPos pillar = new BlockPos(-18, 65, 18);
        // A single lone log fails on size. A second log clears the size check but fails because no
        // leaves sit above it.
        host.level.setBlock(pillar, Blocks.OAK_LOG.defaultBlockState(), 3);
        assertEquals("fallback detector found an invalid tree size", NaturalTreeDetector.detect(host.level, pillar, 192).reason());
        host.level.setBlock(pillar.above(), Blocks.OAK_LOG.defaultBlockState(), 3);
        assertEquals("fallback detector found no natural leaf canopy", NaturalTreeDetector.detect(host.level, pillar, 192).reason());

        // A player places a log in the empty centre of the leaf ring, joining the tree, and that
        // one placed log makes the whole tree invalid.
        CommonHooks.onBlockPlace(host.level, tree.above(4), Blocks.OAK_LOG.defaultBlockState(), host.player);
        assertEquals("tree contains player-placed logs", NaturalTreeDetector.detect(host.level, tree, 192).reason());
        // Three blocks east of the trunk there is no log, so detection fails on the pinged block
        // itself.
        assertEquals("the pinged block is not a natural tree log", NaturalTreeDetector.detect(host.level, tree.offset(3, 0, 0), 192).reason());
    }

    @Test
    void fishingSearchPrefersDeepConnectedWaterAndIgnoresPuddles() {
        // A 5x5 pond three deep at x 10..14, z 0..4 (y 60..62) and a lone puddle beside the origin.
        Set<Long> water = new java.util.HashSet<>();
        // The pond's top layer is y 62, the same height as the search origin.
        for (int x = 10; x <= 14; x++) for (int z = 0; z <= 4; z++) for (int y = 60; y <= 62; y++) water.add(BlockPos.asLong(x, y, z));
        water.add(BlockPos.asLong(1, 62, 0));
        // The search sees the world only through this probe, so the test needs no level.
        FishingWaterSearch.WaterProbe probe = (x, y, z) -> water.contains(BlockPos.asLong(x, y, z));
        // With radius 16 the pond is reachable and must be chosen as a deep spot on its top layer.
        // With radius 4 only the puddle is in range, and it is ignored at the last argument 6 but
        // returned as a shallow spot once that argument is 1.
        FishingWaterSearch.Spot spot = FishingWaterSearch.bestSpot(0, 62, 0, 16, 6, probe);
        assertNotNull(spot);
        assertTrue(spot.deep());
        assertTrue(spot.x() >= 10 && spot.x() <= 14 && spot.y() == 62, spot.toString());
        assertNull(FishingWaterSearch.bestSpot(0, 62, 0, 4, 6, probe));
        assertEquals(new FishingWaterSearch.Spot(1, 62, 0, false), FishingWaterSearch.bestSpot(0, 62, 0, 4, 1, probe));
        // With the random source always returning 0, the result depends on the second predicate:
        // all false gives null, and true gives the origin itself as a shallow spot.
        assertNull(FishingWaterSearch.randomNearby(0, 62, 0, 1, 3, (from, to) -> 0, (x, y, z) -> false, (x, y, z) -> false));
        assertEquals(new FishingWaterSearch.Spot(0, 62, 0, false),
                FishingWaterSearch.randomNearby(0, 62, 0, 1, 3, (from, to) -> 0, (x, y, z) -> false, (x, y, z) -> true));
    }

    @Test
    void scoutTargetsAreGatedByLevelAndDimensionWithClampedRadii() {
        // Only known target ids are supported, and null is rejected rather than throwing.
        assertTrue(ScoutTargetRules.supported("biome_forest"));
        assertFalse(ScoutTargetRules.supported("village"));
        assertFalse(ScoutTargetRules.supported(null));
        // A multiplier of 1.5 gives 1536 and 0.3 gives 512, so the smaller input does not fall
        // below 512.
        assertEquals(512, ScoutTargetRules.biomeRadius(0.3));
        assertEquals(1536, ScoutTargetRules.biomeRadius(1.5));
        // These three pairs cover the low end (8), a middle value (24) and the high end (48) of
        // the structure radius.
        assertEquals(8, ScoutTargetRules.structureRadius(10, 0.5));
        assertEquals(24, ScoutTargetRules.structureRadius(0, 1.0));
        assertEquals(48, ScoutTargetRules.structureRadius(40, 3.0));
        // Four level thresholds yield at least five targets, since index 4 is used below.
        List<ScoutTargetRules.StructureTarget> targets = ScoutTargetRules.structures(30, 40, 50, 60);
        // Level 45 in the overworld unlocks indexes 0 and 1. The stronghold opens at exactly level
        // 60 but not at 59. The fortress stays closed in the overworld even at level 100, while in
        // the nether level 50 unlocks indexes 2 and 3.
        assertEquals(List.of(0, 1), ScoutTargetRules.availableStructureIndexes(45, "minecraft:overworld", "all", targets));
        assertEquals(List.of(), ScoutTargetRules.availableStructureIndexes(59, "minecraft:overworld", "stronghold", targets));
        assertEquals(List.of(4), ScoutTargetRules.availableStructureIndexes(60, "minecraft:overworld", "stronghold", targets));
        assertEquals(List.of(), ScoutTargetRules.availableStructureIndexes(100, "minecraft:overworld", "fortress", targets));
        assertEquals(List.of(2, 3), ScoutTargetRules.availableStructureIndexes(50, "minecraft:the_nether", "all", targets));
    }
}
