/*
 * Runs each /cbs field-work command end to end against the shared host. A test moves the player
 * and one sent-out party worker to a patch of the level of its own, places blocks there and types
 * a command. It then ticks the server until the expected chat line arrives and checks the blocks,
 * the item entities near the player, stamina and the level's forced chunks. goTo refills the
 * worker and drains the message buffer, so each test starts from a full worker and reads only its
 * own lines. The last two tests call the pickaxe-tier and spatial-profile rules directly instead
 * of running a job.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.field.PokemonStaminaAccess;
import com.fendavan.cobblemonfieldsurvival.tunnel.PokemonSpatialProfile;
import example.ExampleHost;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.CommonHooks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** /cbs forage, tunnel, oremine and telekinesis, and the worker's chunk ticket. */
class FieldWorkJobsTest {
    /**
     * One host for the whole class; its level keeps earlier tests' blocks, which is why each test
     * works at different coordinates.
     */
    private static final ExampleHost HOST = FieldTestHost.host();

    /**
     * Finds a party member by species name, ignoring case, and returns its entity; an absent
     * species throws with the species as the message.
     */
    private static PokemonEntity member(String species) {
        for (Pokemon pokemon : HOST.party) {
            if (pokemon.getSpecies().getName().equalsIgnoreCase(species)) return pokemon.getEntity();
        }
        throw new IllegalStateException(species);
    }

    /** Puts the player at a spot of its own and the named worker one block east of them. */
    private static PokemonEntity goTo(int x, int z, String species) {
        HOST.player.teleportTo(x + 0.5, 65, z + 0.5);
        PokemonEntity worker = member(species);
        worker.teleportTo(x + 1.5, 65, z + 0.5);
        // Full stamina and no exhausted flag, so an earlier test's work cannot stop this job from
        // starting.
        PokemonStaminaAccess.set(worker.getPokemon(), PokemonStaminaAccess.maximum(worker.getPokemon()));
        PokemonStaminaAccess.clearExhausted(worker.getPokemon());
        // received() drains what the player has been sent so far, so later reads hold only this
        // test's lines.
        HOST.received();
        return worker;
    }

    /** Ticks until the player's new lines contain the text (or maxTicks pass); returns the lines. */
    private static String tickUntil(String text, int maxTicks) {
        StringBuilder out = new StringBuilder();
        // The text is checked before each tick, so the loop stops on the tick that delivered it;
        // with maxTicks 0 nothing runs and the result is empty.
        for (int i = 0; i < maxTicks && !out.toString().contains(text); i++) {
            FieldTestHost.tick(1);
            // received() returns only lines sent since the last call, so they are gathered here
            // rather than read again.
            out.append(HOST.received());
        }
        return out.toString();
    }

    private static Block block(int x, int y, int z) {
        return HOST.level.getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    private static int carried(net.minecraft.world.item.Item item) {
        // Counts the item across the whole inventory.
        return HOST.player.getInventory().countItem(item);
    }

    @Test
    void forageVisitsVegetationAndBringsOneLootRollBackToThePlayer() {
        PokemonEntity venusaur = goTo(18, 0, "venusaur");
        // Four grass patches five blocks from the player in each direction (east at x 23, west at
        // x 13, and at z 5 and -5), though the report below names three searched.
        for (BlockPos spot : List.of(new BlockPos(23, 65, 0), new BlockPos(18, 65, 5), new BlockPos(18, 65, -5), new BlockPos(13, 65, 0))) {
            HOST.level.setBlock(spot, Blocks.SHORT_GRASS.defaultBlockState(), 3);
        }
        String start = FieldTestHost.run("/cbs forage " + venusaur.getUUID());
        assertTrue(start.contains("Venusaur started foraging."), start);
        // Waits up to 1200 ticks for the report.
        String out = tickUntil("brought back", 1200);
        // Stops the job before asserting, so it ends before later tests run.
        FieldTestHost.run("/cbs stop " + venusaur.getUUID());
        assertTrue(out.contains("Venusaur searched 3 vegetation patches and brought back"), out);
        assertFalse(HOST.level.getEntitiesOfClass(ItemEntity.class, HOST.player.getBoundingBox().inflate(4)).isEmpty(),
                "the loot lies at the player's side");
    }

    @Test
    void forwardTunnelBreaksEachSliceWhileHoldingTheWorkersChunkAndStopsAtBedrock() {
        PokemonEntity dugtrio = goTo(12, -18, "dugtrio");
        // Stone at x 14 and 15, y 65 to 66, gives two 1x2 slices, and bedrock at x 16 ends the
        // tunnel after them.
        HOST.level.fill(new BlockPos(14, 65, -18), new BlockPos(15, 66, -18), Blocks.STONE.defaultBlockState());
        HOST.level.setBlock(new BlockPos(16, 65, -18), Blocks.BEDROCK.defaultBlockState(), 3);
        // Target token is x_y_z_face_uuid; the west face of the block at x 14 means digging runs
        // east, away from the player at x 12.
        String start = FieldTestHost.run("/cbs tunnel 14_65_-18_west_" + dugtrio.getUUID());
        assertTrue(start.contains("Dugtrio started a 1x2 forward tunnel using a simulated"), start);
        FieldTestHost.tick(5);
        // Five ticks in, the chunk under the worker is force-loaded.
        assertTrue(HOST.level.getForcedChunks().contains(new ChunkPos(dugtrio.blockPosition())), "worker chunk held");
        String out = tickUntil("stopped", 600);
        assertTrue(out.contains("Dugtrio stopped tunnelling: an unbreakable or protected block is in the tunnel path."), out);
        // Both slices are cleared and the bedrock is left.
        assertEquals(List.of(Blocks.AIR, Blocks.AIR, Blocks.AIR, Blocks.AIR, Blocks.BEDROCK),
                List.of(block(14, 65, -18), block(14, 66, -18), block(15, 65, -18), block(15, 66, -18), block(16, 65, -18)));
        assertTrue(HOST.level.getForcedChunks().isEmpty(), "ticket released when the job ends");
    }

    @Test
    void straightStaircaseDescendsOneRowPerStepAndStopsBesideWater() {
        // Stone from x -18 to -14, y 65 to 66 and z 11 to 13, with water lower down at -14, 62,
        // 12.
        PokemonEntity dugtrio = goTo(-21, 12, "dugtrio");
        HOST.level.fill(new BlockPos(-18, 65, 11), new BlockPos(-14, 66, 13), Blocks.STONE.defaultBlockState());
        HOST.level.setBlock(new BlockPos(-14, 62, 12), Blocks.WATER.defaultBlockState(), 3);
        // Tokens after the uuid give width 1, height 2 and the mode.
        String start = FieldTestHost.run("/cbs tunnel -18_65_12_west_" + dugtrio.getUUID() + "_1_2_STRAIGHT_STAIRCASE");
        assertTrue(start.contains("Dugtrio started a descending 1x2 straight staircase"), start);
        String out = tickUntil("stopped", 800);
        assertTrue(out.contains("Dugtrio stopped the staircase: water was detected beside the planned route."), out);
        // Step i clears the two blocks one further east and one lower than step i-1.
        for (int step = 0; step < 3; step++) {
            assertEquals(Blocks.AIR, block(-18 + step, 65 - step, 12), "step " + step);
            assertEquals(Blocks.AIR, block(-18 + step, 66 - step, 12), "step " + step);
            assertNotEquals(Blocks.AIR, block(-18 + step, 64 - step, 12), "floor of step " + step);
        }
        // Step 3 would clear x -15 at y 62 and 63, right beside the water at -14, 62, so it is
        // never dug and -15, 63 stays.
        assertNotEquals(Blocks.AIR, block(-15, 63, 12), "the step beside the water is left standing");
    }

    @Test
    void oreMiningMinesTheWholeConnectedVeinAndReturnsTheLootToThePlayer() {
        PokemonEntity dugtrio = goTo(16, 18, "dugtrio");
        // Iron at 19,65,18, at 20,66,19 (corner-adjacent to it) and at 19,64,18 below it; coal at
        // 18,64,17 touches the lower iron on a diagonal, and stone sits at 20,65,19.
        HOST.level.setBlock(new BlockPos(19, 65, 18), Blocks.IRON_ORE.defaultBlockState(), 3);
        HOST.level.setBlock(new BlockPos(20, 65, 19), Blocks.STONE.defaultBlockState(), 3);
        HOST.level.setBlock(new BlockPos(20, 66, 19), Blocks.IRON_ORE.defaultBlockState(), 3);
        HOST.level.setBlock(new BlockPos(19, 64, 18), Blocks.IRON_ORE.defaultBlockState(), 3);
        HOST.level.setBlock(new BlockPos(18, 64, 17), Blocks.COAL_ORE.defaultBlockState(), 3);
        String start = FieldTestHost.run("/cbs oremine " + dugtrio.getUUID());
        assertTrue(start.contains("Dugtrio started Ore Mining."), start);
        String out = tickUntil("returned from Ore Mining", 1500);
        // The coal touching the iron is a vein of its own: one family per vein.
        assertTrue(out.contains("Dugtrio found a 1-block ore vein.") && out.contains("Dugtrio found a 3-block ore vein."), out);
        // Four stacks for four mined blocks, matching the three raw iron and one coal counted
        // below.
        assertTrue(out.contains("Dugtrio returned from Ore Mining and delivered 4 loot stacks. It found no more exposed ore."), out);
        assertEquals(List.of(Blocks.AIR, Blocks.AIR, Blocks.AIR, Blocks.AIR),
                List.of(block(19, 65, 18), block(20, 66, 19), block(19, 64, 18), block(18, 64, 17)));
        int rawIron = 0, coal = 0;
        // Loot lies as item entities within four blocks of the player rather than in the
        // inventory.
        for (ItemEntity drop : HOST.level.getEntitiesOfClass(ItemEntity.class, HOST.player.getBoundingBox().inflate(4))) {
            if (drop.getItem().is(Items.RAW_IRON)) rawIron += drop.getItem().getCount();
            if (drop.getItem().is(Items.COAL)) coal += drop.getItem().getCount();
        }
        assertEquals(3, rawIron);
        assertEquals(1, coal);
        assertTrue(HOST.level.getForcedChunks().isEmpty(), "ticket released on return");
    }

    @Test
    void fieldStopCallsTheOreMinerBackWithItsLoot() {
        PokemonEntity dugtrio = goTo(0, -20, "dugtrio");
        // One gold ore near the worker, so the job finds a vein quickly.
        HOST.level.setBlock(new BlockPos(3, 65, -21), Blocks.GOLD_ORE.defaultBlockState(), 3);
        FieldTestHost.run("/cbs oremine " + dugtrio.getUUID());
        assertTrue(tickUntil("found a 1-block ore vein", 300).contains("Dugtrio found a 1-block ore vein."));
        // fieldstop calls the worker back mid-job; the return reports 0 stacks and the gold is
        // still there, so no block broke before the recall.
        String stop = FieldTestHost.run("/cbs fieldstop " + dugtrio.getUUID());
        assertTrue(stop.contains("Pokemon field task stopped."), stop);
        String out = tickUntil("returned from Ore Mining", 200);
        assertTrue(out.contains("Dugtrio returned from Ore Mining and delivered 0 loot stacks. It was called back by its trainer."), out);
        assertEquals(Blocks.GOLD_ORE, block(3, 65, -21));
        assertTrue(HOST.level.getForcedChunks().isEmpty(), "ticket released on return");
    }

    @Test
    void telekinesisPullsDroppedItemsToThePlayerForStaminaAndTogglesOff() {
        PokemonEntity alakazam = goTo(-4, -16, "alakazam");
        int before = carried(Items.DIAMOND);
        // Three diamonds dropped five blocks east of the player, inside the 8-block pull radius.
        ItemEntity item = new ItemEntity(HOST.level, 1.5, 65.2, -15.5, new ItemStack(Items.DIAMOND, 3));
        HOST.level.addFreshEntity(item);
        // Stamina before the aura is read now and compared once the pull is done.
        double stamina = PokemonStaminaAccess.current(alakazam.getPokemon());
        String start = FieldTestHost.run("/cbs telekinesis " + alakazam.getUUID());
        assertTrue(start.contains("Alakazam activated Telekinesis. Dropped items within 8 blocks will be pulled toward you."), start);
        FieldTestHost.tick(30);
        // The same command toggles the aura off.
        String stop = FieldTestHost.run("/cbs telekinesis " + alakazam.getUUID());
        assertTrue(stop.contains("Alakazam stopped its telekinesis aura."), stop);
        // The item entity is gone and its three diamonds are now carried.
        assertTrue(item.isRemoved());
        assertEquals(before + 3, carried(Items.DIAMOND));
        assertTrue(PokemonStaminaAccess.current(alakazam.getPokemon()) < stamina, "stamina charged for the item");
    }

    @Test
    void fieldWorkCommandsRefuseBadTargetsSizesRangesAndIneligiblePokemon() {
        PokemonEntity dugtrio = goTo(12, -10, "dugtrio");
        String venusaur = member("venusaur").getUUID().toString();
        // Each pair is a command and a fragment its reply must contain; auto stands where a worker
        // uuid goes. The cases cover a short token, an unsupported size, an unknown mode, top and
        // bottom faces, a non-numeric coordinate, a face beyond 8 blocks, a size nobody present
        // can dig, a Pokémon of the wrong kind and a uuid matching no one.
        String[][] cases = {
                {"/cbs tunnel 14_65_-10_west_auto_2", "Invalid tunnel target."},
                {"/cbs tunnel 14_65_-10_west_auto_2_3", "Supported tunnel sizes are 1x2, 2x2, 3x2, 3x3, 4x4, 5x5, and 6x6"},
                {"/cbs tunnel 14_65_-10_west_auto_1_2_SPIRAL", "Could not start Pokemon tunnelling."},
                {"/cbs tunnel 14_65_-10_up_auto", "Forward and Straight Staircase tunnels must start from a side wall."},
                {"/cbs tunnel 14_65_-10_down_auto", "Tunnel only accepts the side of a block, not its top or bottom."},
                {"/cbs tunnel 14_x_-10_west_auto", "Invalid tunnel coordinates."},
                {"/cbs tunnel 24_65_-10_west_auto", "That tunnel face is too far away. Select a block within 8 blocks."},
                {"/cbs tunnel 14_65_-10_west_auto_6_6", "No conscious summoned mining-capable Pokemon in range can mine a 6x6 tunnel."},
                {"/cbs tunnel 14_65_-10_west_" + venusaur, "No conscious summoned mining-capable Pokemon in range can mine a 1x2 tunnel."},
                {"/cbs oremine " + venusaur, "No conscious summoned mining-capable Pokemon can search for ore."},
                {"/cbs forage " + UUID.randomUUID(), "No eligible conscious owned Grass-type Pokemon is sent out within"},
                {"/cbs telekinesis " + dugtrio.getUUID(), "No eligible conscious owned Psychic-type Pokemon is summoned nearby."},
        };
        for (String[] command : cases) {
            String out = FieldTestHost.run(command[0]);
            assertTrue(out.contains(command[1]), command[0] + " -> " + out);
        }
        // Zero stamina on an otherwise valid request gives the exhaustion reply; stamina is
        // restored before asserting, so a failure here leaves dugtrio usable for later tests.
        PokemonStaminaAccess.set(dugtrio.getPokemon(), 0);
        String tired = FieldTestHost.run("/cbs tunnel 14_65_-10_west_" + dugtrio.getUUID());
        PokemonStaminaAccess.set(dugtrio.getPokemon(), PokemonStaminaAccess.maximum(dugtrio.getPokemon()));
        PokemonStaminaAccess.clearExhausted(dugtrio.getPokemon());
        assertTrue(tired.contains("Dugtrio is too exhausted to begin tunnelling."), tired);
    }

    @Test
    void loggingOutReleasesTheWorkingPokemonsChunkTicket() {
        PokemonEntity dugtrio = goTo(-20, -20, "dugtrio");
        // A seven-block stone run keeps the tunnel working when the logout fires.
        HOST.level.fill(new BlockPos(-18, 65, -20), new BlockPos(-12, 66, -20), Blocks.STONE.defaultBlockState());
        FieldTestHost.run("/cbs tunnel -18_65_-20_west_" + dugtrio.getUUID());
        FieldTestHost.tick(5);
        assertFalse(HOST.level.getForcedChunks().isEmpty(), "worker chunk held");
        // Fires the logout event directly; the finally block logs the player back in so the shared
        // host keeps its player even if an assertion fails.
        CommonHooks.onPlayerLogout(HOST.server, HOST.player);
        try {
            assertTrue(HOST.level.getForcedChunks().isEmpty(), "released at logout");
            FieldTestHost.tick(1);
        } finally {
            CommonHooks.onPlayerLogin(HOST.server, HOST.player);
        }
        // After logging back in, the job stays ended and no chunk is held again.
        FieldTestHost.tick(5);
        assertTrue(HOST.level.getForcedChunks().isEmpty(), "the job ended with its owner's logout");
    }

    @Test
    void simulatedPickaxeTierRisesWithActionPower() {
        ProgressionConfig progression = ProgressionConfig.get();
        // Under the current progression config, 1.19 still gives stone and 1.2 gives iron, so the
        // iron tier starts above 1.19 and at or below 1.2.
        assertEquals("minecraft:stone_pickaxe", DestructiveJobService.tunnelToolProfile(1.19, progression).toolItemId());
        assertEquals("minecraft:iron_pickaxe", DestructiveJobService.tunnelToolProfile(1.2, progression).toolItemId());
        assertEquals("minecraft:diamond_pickaxe", DestructiveJobService.tunnelToolProfile(1.8, progression).toolItemId());
        assertEquals("minecraft:netherite_pickaxe", DestructiveJobService.tunnelToolProfile(2.5, progression).toolItemId());
    }

    @Test
    void spatialProfileKeepsOreStandsOutOfWallsAndBehindThem() {
        PokemonEntity dugtrio = goTo(18, -12, "dugtrio");
        // A stone wall at x 21, y 65 to 66, two blocks east of the worker's spot.
        HOST.level.fill(new BlockPos(21, 65, -12), new BlockPos(21, 66, -12), Blocks.STONE.defaultBlockState());
        PokemonSpatialProfile body = PokemonSpatialProfile.capture(dugtrio, 2);
        // The body fits at x 20 but not inside the wall at x 21.
        assertTrue(body.canOccupy(HOST.level, dugtrio, new BlockPos(20, 65, -12)));
        assertFalse(body.canOccupy(HOST.level, dugtrio, new BlockPos(21, 65, -12)));
        // Clearance holds to x 20, in front of the wall, but not to x 22 behind it.
        assertTrue(body.hasStraightClearance(HOST.level, dugtrio, new BlockPos(20, 65, -12)));
        assertFalse(body.hasStraightClearance(HOST.level, dugtrio, new BlockPos(22, 65, -12)), "the wall is in the way");
    }
}
