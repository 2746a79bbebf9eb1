/*
 * Turns world positions into an ore-mining excavation plan, written as offsets from a start block
 * along a forward and a side axis. Passage blocks are grouped into steps of up to blocksPerCycle
 * blocks, and the vein steps then continue from the last passage block. Each ore gets its own
 * step, with a stand chosen near the ore and near the previous stand, so the stands form a walk
 * through the vein.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class OreExcavationPlanner {

    private OreExcavationPlanner() {
    }

    public static TunnelExcavationPlan vein(
            ServerLevel level,
            BlockPos approachOrigin,
            BlockPos start,
            List<BlockPos> vein,
            int directionX,
            int directionZ,
            int sideX,
            int sideZ
    ) {
        // Plugs in a level-based stand search; the resolver's second argument is the previous
        // stand, not the start.
        return vein(
                approachOrigin,
                start,
                vein,
                directionX,
                directionZ,
                sideX,
                sideZ,
                (ore, origin) -> closestStandPosition(level, ore, origin)
        );
    }

    public static TunnelExcavationPlan access(
            ServerLevel level,
            BlockPos worker,
            BlockPos start,
            List<BlockPos> passage,
            List<BlockPos> ore,
            int directionX,
            int directionZ,
            int sideX,
            int sideZ,
            int blocksPerCycle
    ) {
        List<TunnelExcavationPlan.Step> steps = new ArrayList<>();
        BlockPos previous = worker;
        // A non-positive blocksPerCycle still gives one block per step, so the loop always
        // advances.
        int groupSize = Math.max(1, blocksPerCycle);
        for (int index = 0; index < passage.size(); index += groupSize) {
            int end = Math.min(passage.size(), index + groupSize);
            List<TunnelExcavationPlan.Offset> blocks = new ArrayList<>(end - index);
            for (int i = index; i < end; i++) {
                blocks.add(offset(start, passage.get(i), directionX, directionZ, sideX, sideZ));
            }
            // Each group's stand is the worker's position before it; with five passage blocks and
            // two per cycle, groups [0,1], [2,3], [4] stand at the worker, block 1 and block 3.
            steps.add(new TunnelExcavationPlan.Step(
                    offset(start, previous, directionX, directionZ, sideX, sideZ),
                    blocks
            ));
            previous = passage.get(end - 1);
        }
        // The vein starts from the last passage block, or from the worker when the passage is
        // empty.
        steps.addAll(vein(level, previous, start, ore, directionX, directionZ, sideX, sideZ).steps());
        return new TunnelExcavationPlan(TunnelMode.ORE_MINING, steps);
    }

    static TunnelExcavationPlan vein(
            BlockPos approachOrigin,
            BlockPos start,
            List<BlockPos> vein,
            int directionX,
            int directionZ,
            int sideX,
            int sideZ,
            BiFunction<BlockPos, BlockPos, BlockPos> standResolver
    ) {
        List<TunnelExcavationPlan.Step> steps = new ArrayList<>(vein.size());
        BlockPos previousStand = approachOrigin;
        for (BlockPos pos : vein) {
            TunnelExcavationPlan.Offset block = offset(start, pos, directionX, directionZ, sideX, sideZ);
            BlockPos standPos = standResolver.apply(pos, previousStand);
            TunnelExcavationPlan.Offset stand = offset(start, standPos, directionX, directionZ, sideX, sideZ);
            steps.add(new TunnelExcavationPlan.Step(stand, List.of(block)));
            previousStand = standPos;
        }
        return new TunnelExcavationPlan(TunnelMode.ORE_MINING, steps);
    }

    static TunnelExcavationPlan.Offset offset(
            BlockPos start,
            BlockPos pos,
            int directionX,
            int directionZ,
            int sideX,
            int sideZ
    ) {
        // Projects the horizontal delta onto the direction and side vectors; down is positive
        // below start. With direction (1,0) and side (0,1), start plus (3,-1,2) gives forward 3,
        // side 2, down 1.
        int dx = pos.getX() - start.getX();
        int dz = pos.getZ() - start.getZ();
        return new TunnelExcavationPlan.Offset(
                dx * directionX + dz * directionZ,
                dx * sideX + dz * sideZ,
                start.getY() - pos.getY()
        );
    }

    /**
     * Searches the 5x5x5 cube around the ore for air with air above and a solid, fluid-free block
     * below, no farther than 2.5 blocks from the ore. The lowest score wins, weighting the origin
     * distance four times the ore distance; ties keep the first found.
     */
    private static BlockPos closestStandPosition(ServerLevel level, BlockPos ore, BlockPos origin) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    BlockPos candidate = ore.offset(dx, dy, dz);
                    if (!level.hasChunkAt(candidate)
                            || !level.getBlockState(candidate).isAir()
                            || !level.getBlockState(candidate.above()).isAir()) {
                        continue;
                    }
                    BlockState below = level.getBlockState(candidate.below());
                    if (below.isAir()
                            || below.getCollisionShape(level, candidate.below()).isEmpty()
                            || !below.getFluidState().isEmpty()) {
                        continue;
                    }

                    double oreDistance = candidate.distSqr(ore);
                    if (oreDistance > 6.25) {
                        continue;
                    }
                    double score = candidate.distSqr(origin) + oreDistance * 0.25;
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate.immutable();
                    }
                }
            }
        }
        if (best != null) {
            return best;
        }

        // Without a stand, steps one block from the ore toward the origin on X and Z, or to +X
        // when the origin is straight above or below; this spot is not checked.
        int fallbackX = Integer.compare(origin.getX(), ore.getX());
        int fallbackZ = Integer.compare(origin.getZ(), ore.getZ());
        if (fallbackX == 0 && fallbackZ == 0) {
            fallbackX = 1;
        }
        return ore.offset(fallbackX, 0, fallbackZ).immutable();
    }
}
