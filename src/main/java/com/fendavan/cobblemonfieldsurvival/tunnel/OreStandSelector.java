/*
 * Picks a block where a Pokemon can stand to mine a given ore. Candidates within two blocks of the
 * ore are ranked, skipped if they failed before or fail the block and spatial checks, and, for
 * mobs, those more than one block from the worker must have a reachable path. The first safe
 * candidate with straight clearance is kept as a fallback, returned when path probing runs out or
 * nothing passes, so the result can be null.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

public final class OreStandSelector {
    private static final int MAXIMUM_PATH_PROBES = 48;

    private OreStandSelector() {
    }

    public static BlockPos select(
            ServerLevel level, Entity pokemonEntity, BlockPos ore, int excavationWidth, Set<BlockPos> failedStands
    ) {
        BlockPos worker = pokemonEntity.blockPosition().immutable();
        PokemonSpatialProfile spatial = PokemonSpatialProfile.capture(pokemonEntity, excavationWidth);
        BlockPos safeFallback = null;
        int pathProbes = 0;
        for (BlockPos candidate : orderedCandidates(ore, worker)) {
            if (failedStands.contains(candidate) || !isSafe(level, pokemonEntity, candidate, spatial)) {
                continue;
            }
            // Only the first safe candidate with straight clearance is remembered as the fallback.
            if (safeFallback == null && spatial.hasStraightClearance(level, pokemonEntity, candidate)) {
                safeFallback = candidate.immutable();
            }
            // Non-mob entities and candidates within one Manhattan block of the worker are
            // accepted without building a path.
            if (pokemonEntity instanceof Mob mob
                    && candidate.distManhattan(worker) > 1) {
                // At most 48 paths are built per call.
                if (pathProbes++ >= MAXIMUM_PATH_PROBES) {
                    // Once the path probe budget is spent, return the first
                    // safe fallback found so far.
                    return safeFallback;
                }
                Path path = mob.getNavigation().createPath(candidate, 0);
                if (path == null || !path.canReach()) {
                    continue;
                }
            }
            return candidate.immutable();
        }
        return safeFallback;
    }

    static List<BlockPos> orderedCandidates(BlockPos ore, BlockPos worker) {
        // The Chebyshev shell at distance 1 has 26 blocks and at distance 2 has 98, which makes
        // 124.
        List<BlockPos> candidates = new ArrayList<>(124);
        for (int distance = 1; distance <= 2; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dy = -distance; dy <= distance; dy++) {
                    for (int dz = -distance; dz <= distance; dz++) {
                        if (Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz)) == distance) {
                            candidates.add(ore.offset(dx, dy, dz));
                        }
                    }
                }
            }
        }
        // The sort is stable, so full ties keep the generation order.
        candidates.sort(Comparator
                .comparingInt((BlockPos pos) -> preference(pos, ore))
                .thenComparingInt(pos -> pos.distManhattan(worker))
                .thenComparingInt(pos -> pos.distManhattan(ore)));
        return List.copyOf(candidates);
    }

    /**
     * Returns 0 for the block directly above the ore, 1 for the other blocks touching it through
     * faces, edges or corners, and 2 for the outer shell.
     */
    static int preference(BlockPos candidate, BlockPos ore) {
        int dx = Math.abs(candidate.getX() - ore.getX());
        int dy = Math.abs(candidate.getY() - ore.getY());
        int dz = Math.abs(candidate.getZ() - ore.getZ());
        if (dx == 0 && dy == 1 && dz == 0 && candidate.getY() > ore.getY()) {
            return 0;
        }
        if (Math.max(Math.max(dx, dy), dz) <= 1) {
            return 1;
        }
        return 2;
    }

    private static boolean isSafe(
            ServerLevel level, Entity pokemonEntity, BlockPos candidate, PokemonSpatialProfile spatial
    ) {
        if (!level.hasChunkAt(candidate)) {
            return false;
        }
        BlockState feet = level.getBlockState(candidate);
        BlockState head = level.getBlockState(candidate.above());
        BlockState support = level.getBlockState(candidate.below());
        // Feet and head must have no collision and no fluid, and the block below must have
        // collision without fluid.
        if (!feet.getCollisionShape(level, candidate).isEmpty()
                || !head.getCollisionShape(level, candidate.above()).isEmpty()
                || !feet.getFluidState().isEmpty()
                || !head.getFluidState().isEmpty()
                || support.getCollisionShape(level, candidate.below()).isEmpty()
                || !support.getFluidState().isEmpty()) {
            return false;
        }
        return spatial.canOccupy(level, pokemonEntity, candidate);
    }
}
