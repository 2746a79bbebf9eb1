/*
 * Checks the pure rules behind tunnelling, ore mining and worker chunk tickets with no host:
 * staircase plans built from offsets, step and block counts, weight tiers, safety reasons, mode
 * parsing, the ore vein search, the sliced ore scan, the stamina return point, body-to-block
 * distances and ticket limits. Block lookups are supplied as lambdas over maps and sets, so each
 * case is built from explicit coordinates.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.tunnel.OreMiningLifecycleRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreTargetScan;
import com.fendavan.cobblemonfieldsurvival.tunnel.OreVeinSearch;
import com.fendavan.cobblemonfieldsurvival.tunnel.PokemonSpatialProfile;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelCycleRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelExcavationPlan;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelMode;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelPlanRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelSafetyRules;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelStaircasePlanner;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelWeightRules;
import com.fendavan.cobblemonfieldsurvival.worker.WorkerTicketLimits;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules under /cbs tunnel, oremine and the worker tickets: plans, sizes, safety, vein and scan bounds, limits. */
class FieldWorkRulesTest {
    /**
     * Offsets are forward, side and down from the tunnel face; a negative down value lies above
     * the start, as the degenerate plan below shows.
     */
    private static TunnelExcavationPlan.Offset at(int forward, int side, int down) {
        return new TunnelExcavationPlan.Offset(forward, side, down);
    }

    @Test
    void straightStaircaseStepsOneForwardAndOneDownWithTheStandTrailing() {
        // Three steps, each two wide and two high.
        TunnelExcavationPlan plan = TunnelStaircasePlanner.straight(3, 2, 2);
        assertEquals(TunnelMode.STRAIGHT_STAIRCASE, plan.mode());
        assertEquals(3, plan.steps().size());
        // Step 2 lies two forward, with its rows at down 2 and down 1 across sides 0 and 1; step i
        // clears down i and i-1 at forward i.
        assertEquals(List.of(at(2, 0, 2), at(2, 1, 2), at(2, 0, 1), at(2, 1, 1)), plan.steps().get(2).blocks());
        // Each stand trails its step: step 0 stands one back from the face, step 1 at the face,
        // and step 2 inside the lower cleared block of step 1.
        assertEquals(List.of(at(-1, 0, 0), at(0, 0, 0), at(1, 0, 1)),
                plan.steps().stream().map(TunnelExcavationPlan.Step::stand).toList());
        // A degenerate request still digs one 1x2 step.
        assertEquals(List.of(at(0, 0, 0), at(0, 0, -1)), TunnelStaircasePlanner.straight(0, 0, 0).steps().get(0).blocks());
    }

    @Test
    void planRulesPreferThePlanAndFallBackToTheConfiguredShape() {
        TunnelExcavationPlan plan = TunnelStaircasePlanner.straight(5, 3, 3);
        // With a plan, its own 5 steps win over the configured 16; with null, 16 is used.
        assertEquals(5, TunnelPlanRules.stepLimit(plan, 16));
        assertEquals(16, TunnelPlanRules.stepLimit(null, 16));
        // Step index 4 of a 3x3 plan has 9 blocks; index 5 is past the plan's last step, so it
        // falls back to the 1x2 shape, giving 2; with no plan the shape gives 3 times 2 = 6.
        assertEquals(9, TunnelPlanRules.blockCount(plan, 4, 1, 2));
        assertEquals(2, TunnelPlanRules.blockCount(plan, 5, 1, 2));
        assertEquals(6, TunnelPlanRules.blockCount(null, 0, 3, 2));
        // From index 4 of 6 with 3 per cycle, only 5 remains after the current one; from 0 the
        // extras are 1 and 2; with 1 per cycle there are none beyond the current.
        assertEquals(List.of(5), TunnelCycleRules.additionalIndices(4, 6, 3));
        assertEquals(List.of(1, 2), TunnelCycleRules.additionalIndices(0, 6, 3));
        assertEquals(List.of(), TunnelCycleRules.additionalIndices(0, 6, 1));
    }

    @Test
    void tunnelSizesAndCycleBlocksFollowTheWeightTiers() {
        // A weight of 150.0 reaches 2x2 but not 3x2, and just above 150 reaches 4x4; 5x5 starts at
        // 200.0 and 6x6 at 250.0.
        assertTrue(TunnelWeightRules.supports(150.0, 2, 2));
        assertFalse(TunnelWeightRules.supports(150.0, 3, 2));
        assertTrue(TunnelWeightRules.supports(150.1, 4, 4));
        assertFalse(TunnelWeightRules.supports(199.9, 5, 5));
        assertTrue(TunnelWeightRules.supports(200.0, 5, 5));
        assertFalse(TunnelWeightRules.supports(249.9, 6, 6));
        assertTrue(TunnelWeightRules.supports(250.0, 6, 6));
        assertFalse(TunnelWeightRules.supports(1000.0, 2, 3), "not a preset");
        // Blocks per cycle: 1 at 150, 2 up to 249.9, 3 from 250 to 350, and 4 above 350.
        assertEquals(List.of(1, 2, 3, 3, 4), List.of(TunnelWeightRules.blocksPerCycle(150.0), TunnelWeightRules.blocksPerCycle(249.9),
                TunnelWeightRules.blocksPerCycle(250.0), TunnelWeightRules.blocksPerCycle(350.0), TunnelWeightRules.blocksPerCycle(350.1)));
    }

    @Test
    void safetyRulesStopAtBlockEntitiesThenProtectedBlocksThenLava() {
        // Check order: a block entity wins even over bedrock, then protected ids, then lava.
        assertEquals("a container, machine, or other block entity is in the tunnel path.",
                TunnelSafetyRules.unsafeReason(true, "minecraft:bedrock"));
        assertEquals("an unbreakable or protected block is in the tunnel path.",
                TunnelSafetyRules.unsafeReason(false, "minecraft:bedrock"));
        // An id from another namespace containing NETHER_PORTAL in capitals still counts as
        // protected.
        assertEquals("an unbreakable or protected block is in the tunnel path.",
                TunnelSafetyRules.unsafeReason(false, "somemod:NETHER_PORTAL_frame"));
        assertEquals("lava is directly in the tunnel path.", TunnelSafetyRules.unsafeReason(false, "minecraft:lava"));
        assertNull(TunnelSafetyRules.unsafeReason(false, "minecraft:stone"));
        // A null id gives no reason, the same as plain stone.
        assertNull(TunnelSafetyRules.unsafeReason(false, null));
    }

    @Test
    void tunnelModeTokensAcceptOnlyTheTwoTunnelModes() {
        // Parsing trims spaces and ignores case; anything but the two tunnel modes throws, null
        // included.
        assertEquals(TunnelMode.STRAIGHT_STAIRCASE, TunnelMode.parse(" straight_staircase "));
        assertEquals(TunnelMode.FORWARD, TunnelMode.parse("Forward"));
        assertThrows(IllegalArgumentException.class, () -> TunnelMode.parse("ORE_MINING"));
        assertThrows(IllegalArgumentException.class, () -> TunnelMode.parse("SPIRAL"));
        assertThrows(IllegalArgumentException.class, () -> TunnelMode.parse(null));
    }

    @Test
    void oreVeinSearchFollowsOneFamilyThroughDiagonalsWithinItsBounds() throws Exception {
        BlockPos seed = new BlockPos(0, 0, 0);
        Map<BlockPos, String> world = Map.of(
                seed, "minecraft:iron_ore",
                new BlockPos(1, 1, 1), "minecraft:deepslate_iron_ore",   // corner neighbour, same family
                new BlockPos(2, 2, 2), "minecraft:iron_ore",
                new BlockPos(-1, 0, 0), "minecraft:coal_ore",            // other family
                new BlockPos(-2, 0, 0), "minecraft:iron_ore",            // only reachable through the coal
                new BlockPos(0, 0, -1), "minecraft:iron_ore",
                new BlockPos(0, 0, -2), "minecraft:iron_ore");           // in an unloaded chunk below
        OreVeinSearch.BlockIdLookup ids = pos -> world.getOrDefault(pos, "minecraft:stone");
        // The arguments are the seed, the family id, a cap of 64 blocks, a loaded test that
        // excludes z -2 and below, and an id lookup in which unmapped positions read as stone.
        List<BlockPos> vein = OreVeinSearch.connected(seed, "minecraft:iron_ore", 64, pos -> pos.getZ() > -2, ids);
        // Deepslate iron joins the iron family through corner contact, so the chain runs seed,
        // then 1,1,1, then 2,2,2.
        assertEquals(Set.of(seed, new BlockPos(1, 1, 1), new BlockPos(2, 2, 2), new BlockPos(0, 0, -1)), new HashSet<>(vein));
        assertEquals(seed, vein.get(0));
        // A cap of 2 cuts the vein at two blocks.
        assertEquals(2, OreVeinSearch.connected(seed, "minecraft:iron_ore", 2, pos -> true, ids).size());
        // A seed outside the named family gives an empty vein.
        assertEquals(List.of(), OreVeinSearch.connected(seed, "minecraft:coal_ore", 64, pos -> true, ids));
        // With nothing loaded, not even the seed is returned.
        assertEquals(List.of(), OreVeinSearch.connected(seed, "minecraft:iron_ore", 64, pos -> false, ids));
    }

    @Test
    void oreTargetScanCoversTheCubeInSlicesAndKeepsTheNearestOre() throws Exception {
        BlockPos center = new BlockPos(100, 64, 100);
        // Ores at 16 east, on the cube's edge; at -3,2,1; and at 17 east, outside a radius-16
        // cube.
        Set<BlockPos> ores = Set.of(center.offset(16, 0, 0), center.offset(-3, 2, 1), center.offset(17, 0, 0));
        int cursor = 0, calls = 0;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        OreTargetScan.Step step;
        do {
            // Each call scans up to POSITIONS_PER_TICK positions from the cursor and threads the
            // best ore so far into the next call, as a job would across ticks.
            step = OreTargetScan.advance(center, 16, cursor, best, bestDistance, ores::contains);
            cursor = step.cursor();
            best = step.best();
            bestDistance = step.bestDistance();
            calls++;
        } while (!step.complete());
        // Radius 16 covers -16 to 16, 33 positions on each axis.
        assertEquals(33 * 33 * 33, step.total());
        // The call count is the total divided by the slice size, rounded up.
        assertEquals((33 * 33 * 33 + OreTargetScan.POSITIONS_PER_TICK - 1) / OreTargetScan.POSITIONS_PER_TICK, calls);
        // -3,2,1 is sqrt(14), about 3.7, from the centre, nearer than the edge ore at 16.
        assertEquals(center.offset(-3, 2, 1), best);
        // The two flags choose between returning with no ore and scanning again.
        assertEquals(OreMiningLifecycleRules.ScanOutcome.RETURN_NO_ORE, OreMiningLifecycleRules.completedScan(true, false));
        assertEquals(OreMiningLifecycleRules.ScanOutcome.CONTINUE_SCAN, OreMiningLifecycleRules.completedScan(false, true));
    }

    @Test
    void oreMinerReturnsAtTenPercentStaminaOnlyWhenStaminaIsOn() {
        // 20 of 200 is exactly ten percent and triggers a return while 20.1 does not; with stamina
        // off or a NaN current it never returns.
        assertTrue(OreMiningLifecycleRules.shouldReturnForStamina(true, 20.0, 200.0));
        assertFalse(OreMiningLifecycleRules.shouldReturnForStamina(true, 20.1, 200.0));
        assertFalse(OreMiningLifecycleRules.shouldReturnForStamina(false, 0.0, 200.0));
        assertFalse(OreMiningLifecycleRules.shouldReturnForStamina(true, Double.NaN, 200.0));
    }

    @Test
    void spatialProfileMeasuresTheGapFromTheBodyToABlock() {
        // A box 1.6 wide and 2.5 tall from y 64, passed with 1.6, 2.5 and 2.
        PokemonSpatialProfile body = new PokemonSpatialProfile(new AABB(0.2, 64, 0.2, 1.8, 66.5, 1.8), 1.6, 2.5, 2);
        // A width of 1.6 spans 2 blocks and a height of 2.5 spans 3.
        assertEquals(2, body.occupiedWidthBlocks());
        assertEquals(3, body.occupiedHeightBlocks());
        // A block overlapping the box is at distance 0.
        assertEquals(0.0, body.distanceToBlock(new BlockPos(1, 65, 1)), 1e-9);
        assertEquals(0.0, body.distanceToBlock(new BlockPos(0, 63, 0)), 1e-9, "the block under its feet");
        // That block spans x -2 to -1 and the box starts at 0.2, a gap of 1.2, while y and z
        // overlap.
        assertEquals(1.2, body.distanceToBlock(new BlockPos(-2, 64, 0)), 1e-9);
        // x 3 is 1.2 past the box's 1.8 edge, y 67 is 0.5 above its 66.5 top, and z overlaps, so
        // the distance is the diagonal of the two: 1.3.
        assertEquals(Math.sqrt(1.2 * 1.2 + 0.5 * 0.5), body.distanceToBlock(new BlockPos(3, 67, 1)), 1e-9);
    }

    @Test
    void workerTicketsAreLimitedPerPlayerAndPerJob() {
        // The asserted limits map the arguments to two chunks per job, three per player and two
        // jobs.
        WorkerTicketLimits limits = new WorkerTicketLimits(2, 3, 2);
        UUID player = UUID.randomUUID(), first = UUID.randomUUID(), second = UUID.randomUUID(), third = UUID.randomUUID();
        assertTrue(limits.acquire(player, first));
        // One job can acquire twice, holding two chunks.
        assertTrue(limits.acquire(player, first));
        assertFalse(limits.acquire(player, first), "a job holds at most two chunks");
        assertTrue(limits.acquire(player, second));
        assertFalse(limits.acquire(player, second), "the player holds at most three chunks");
        assertFalse(limits.acquire(player, third), "at most two jobs");
        // Release frees one chunk of the job: three held minus one leaves two, so the second job
        // can then take its second chunk.
        limits.release(player, first);
        assertEquals(2, limits.chunks(player));
        assertTrue(limits.acquire(player, second));
        assertTrue(limits.acquire(UUID.randomUUID(), third), "another player's limits are their own");
        // releasePlayer drops all of the player's chunks at once.
        limits.releasePlayer(player);
        assertEquals(0, limits.chunks(player));
    }
}
