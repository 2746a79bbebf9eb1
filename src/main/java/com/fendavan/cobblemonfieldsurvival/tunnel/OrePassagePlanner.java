/*
 * Plans the block slices a worker must clear to reach a target and reports the solid blocks of the
 * first slice that is not already clear. Slices come from walking one block at a time, first
 * horizontally along the axis with the larger gap, then vertically.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class OrePassagePlanner {
    private static final int MAXIMUM_ROUTE_STEPS = 64;

    private OrePassagePlanner() {
    }

    public static List<BlockPos> firstObstructingSlice(
            ServerLevel level, BlockPos worker, BlockPos target, int requestedWidth, Set<BlockPos> oreTargets
    ) {
        for (List<BlockPos> slice : routeSlices(worker, target, requestedWidth)) {
            List<BlockPos> obstructing = obstructingBlocks(level, slice, oreTargets);
            if (!obstructing.isEmpty()) {
                return List.copyOf(obstructing);
            }
        }
        return List.of();
    }

    public static List<BlockPos> obstructingBlocks(
            ServerLevel level, List<BlockPos> candidates, Set<BlockPos> oreTargets
    ) {
        List<BlockPos> obstructing = new ArrayList<>();
        for (BlockPos pos : candidates) {
            // Unloaded positions and the ore targets themselves never count as obstructions.
            if (!level.hasChunkAt(pos) || oreTargets.contains(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Solid means non-air, no fluid and a non-empty collision shape; duplicates in
            // candidates are added once.
            if (!state.isAir() && state.getFluidState().isEmpty()
                    && !state.getCollisionShape(level, pos).isEmpty() && !obstructing.contains(pos)) {
                obstructing.add(pos.immutable());
            }
        }
        return List.copyOf(obstructing);
    }

    static List<List<BlockPos>> routeSlices(BlockPos worker, BlockPos target, int requestedWidth) {
        // Width is clamped to 2..6; for even widths the lateral range runs one further on the
        // negative side, so width 4 gives -2..1.
        int width = Math.max(2, Math.min(6, requestedWidth));
        int minimumOffset = -(width / 2);
        int maximumOffset = minimumOffset + width - 1;
        int x = worker.getX();
        int y = worker.getY();
        int z = worker.getZ();
        // Both loops share this budget, and each loop test consumes one unit even when it ends the
        // loop.
        int guard = Math.min(MAXIMUM_ROUTE_STEPS, worker.distManhattan(target) + 8);
        List<List<BlockPos>> slices = new ArrayList<>();
        // Stops once x and z are each within one block of the target. Example: worker (0,64,0) to
        // (5,60,0) at width 3 gives slices at x = 1..4, each covering z -1..1 and y 64..66.
        while (guard-- > 0 && (Math.abs(x - target.getX()) > 1 || Math.abs(z - target.getZ()) > 1)) {
            int dx = target.getX() - x;
            int dz = target.getZ() - z;
            int widthX;
            int widthZ;
            if (Math.abs(dx) >= Math.abs(dz)) {
                x += Integer.signum(dx);
                widthX = 0;
                widthZ = dz >= 0 ? 1 : -1;
            } else {
                z += Integer.signum(dz);
                widthX = dx >= 0 ? 1 : -1;
                widthZ = 0;
            }
            List<BlockPos> slice = new ArrayList<>(width * width);
            for (int lateral = minimumOffset; lateral <= maximumOffset; lateral++) {
                slice.add(new BlockPos(x + widthX * lateral, y, z + widthZ * lateral));
                // Each lateral column is cleared up to the tunnel width in height.
                for (int height = 1; height < width; height++) {
                    slice.add(new BlockPos(x + widthX * lateral, y + height, z + widthZ * lateral));
                }
            }
            slices.add(List.copyOf(slice));
        }
        // The vertical phase then clears a width-by-width layer at each new height; in the
        // example, layers at y 63, 62 and 61 around x 4.
        while (guard-- > 0 && Math.abs(y - target.getY()) > 1) {
            y += Integer.signum(target.getY() - y);
            List<BlockPos> slice = new ArrayList<>(width * width);
            for (int ox = minimumOffset; ox <= maximumOffset; ox++) {
                for (int oz = minimumOffset; oz <= maximumOffset; oz++) {
                    slice.add(new BlockPos(x + ox, y, z + oz));
                }
            }
            slices.add(List.copyOf(slice));
        }
        return List.copyOf(slices);
    }
}
