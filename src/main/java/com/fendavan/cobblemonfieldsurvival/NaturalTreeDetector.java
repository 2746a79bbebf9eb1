/*
 * Decides whether a block a player points at belongs to a natural tree and, if it does, collects
 * that tree's logs in felling order. detect first walks down to the trunk base and asks
 * TreeChopIntegration; when that API is present its verdict is final, and only otherwise does a
 * local flood fill with a leaf-canopy check run. Both paths end in fromPositions, which enforces
 * the log limit, rejects player-placed or non-log blocks and records each log's original state.
 * originalLogState is shared by all of them, so TreeChop's chopped logs count as their original
 * log block.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.integration.TreeChopIntegration;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NaturalTreeDetector {
    private NaturalTreeDetector() {
    }

    /**
     * TreeChop is queried from the trunk base, while the fallback starts from the original target
     * block.
     */
    public static Result detect(ServerLevel level, BlockPos target, int maximumLogs) {
        BlockPos base = lowestTrunk(level, target);
        TreeChopIntegration.Result treeChop = TreeChopIntegration.detect(level, base);
        if (treeChop.apiAvailable()) {
            if (!treeChop.valid()) {
                return Result.fail(treeChop.reason());
            }
            return fromPositions(level, treeChop.logs(), maximumLogs, "TreeChop");
        }
        return fallback(level, target, maximumLogs);
    }

    /**
     * Walks straight down at most 64 blocks while the block below still counts as a log. Example:
     * target at y=70 with logs at 69 and 68 and dirt at 67 gives y=68; a target that is not a log
     * is returned unchanged.
     */
    public static BlockPos lowestTrunk(ServerLevel level, BlockPos target) {
        BlockPos current = target.immutable();
        for (int depth = 0; depth < 64; depth++) {
            BlockPos below = current.below();
            if (originalLogState(level, below) == null) break;
            current = below;
        }
        return current;
    }

    private static Result fromPositions(ServerLevel level, Set<BlockPos> positions, int maximum, String detector) {
        // The size limit is checked before any block is inspected, so an oversized tree fails
        // without further world lookups.
        if (positions.size() > maximum) {
            return Result.fail("tree exceeds the configured log limit");
        }
        Map<BlockPos, BlockState> logs = new LinkedHashMap<>();
        for (BlockPos pos : positions) {
            if (PlacedDiscoveryBlockData.isPlacedLog(level, pos)) {
                return Result.fail("tree contains player-placed logs");
            }
            BlockState original = originalLogState(level, pos);
            if (original == null || !original.is(BlockTags.LOGS)) {
                return Result.fail("tree contains an invalid log");
            }
            logs.put(pos.immutable(), original);
        }
        // Sorts bottom to top; logs on the same Y are ordered by Manhattan distance from the first
        // position of the input set, which stays the same element during the sort because the set
        // is not modified.
        List<BlockPos> ordered = logs.keySet().stream()
                .sorted(Comparator.<BlockPos>comparingInt(p -> p.getY())
                        .thenComparingInt(p -> p.distManhattan(positions.iterator().next())))
                .toList();
        // The map holds the original states for restoring or dropping; only the list carries the
        // order, since Map.copyOf keeps no iteration order.
        return new Result(true, "", detector, ordered, Map.copyOf(logs));
    }

    private static Result fallback(ServerLevel level, BlockPos target, int maximum) {
        // Requires the pinged block itself to be a log, including a chopped TreeChop log.
        if (originalLogState(level, target) == null) {
            return Result.fail("the pinged block is not a natural tree log");
        }
        Set<BlockPos> logs = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(target);
        // Breadth-first search over all 26 neighbours. The loop stops once the set grows past
        // maximum, so an oversized tree ends with maximum + 1 logs and is rejected below instead
        // of being scanned in full.
        while (!queue.isEmpty() && logs.size() <= maximum) {
            BlockPos pos = queue.removeFirst();
            // Neighbours are queued many times; already collected or non-log positions are dropped
            // here.
            if (logs.contains(pos) || originalLogState(level, pos) == null) continue;
            if (PlacedDiscoveryBlockData.isPlacedLog(level, pos)) {
                return Result.fail("tree contains player-placed logs");
            }
            logs.add(pos.immutable());
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        queue.add(pos.offset(dx, dy, dz));
                    }
                }
            }
        }
        // A lone log is rejected as well as an oversized cluster.
        if (logs.size() < 2 || logs.size() > maximum) {
            return Result.fail("fallback detector found an invalid tree size");
        }
        // Counts leaf hits in a 5 by 5 by 5 box around each log, reaching one block below and
        // three above. Overlapping boxes count the same leaf again, so the threshold of 4 is a hit
        // count, not a count of distinct leaves.
        int leaves = 0;
        for (BlockPos log : logs) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -1; dy <= 3; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        if (level.getBlockState(log.offset(dx, dy, dz)).is(BlockTags.LEAVES)) leaves++;
                    }
                }
            }
        }
        if (leaves < 4) {
            return Result.fail("fallback detector found no natural leaf canopy");
        }
        // fromPositions repeats the player-placed and log-tag checks and assigns the felling
        // order.
        return fromPositions(level, logs, maximum, "Field Survival fallback");
    }

    /**
     * Returns the state a position had as a natural log, or null. A tagged log is returned as is.
     * For the block id "treechop:chopped_log" the block entity's getOriginalState is called
     * reflectively and kept only if it is a tagged log; a missing entity or method, or any thrown
     * error, gives null.
     */
    public static BlockState originalLogState(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(BlockTags.LOGS)) return state;
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        if (!id.equals("treechop:chopped_log")) return null;
        try {
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity == null) return null;
            Method method = entity.getClass().getMethod("getOriginalState");
            method.setAccessible(true);
            Object original = method.invoke(entity);
            return original instanceof BlockState log && log.is(BlockTags.LOGS) ? log : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * valid tells success; reason is filled only on failure and detector only on success; logs is
     * the felling order and originalStates maps each log to its original state.
     */
    public record Result(
            boolean valid,
            String reason,
            String detector,
            List<BlockPos> logs,
            Map<BlockPos, BlockState> originalStates
    ) {
        /**
         * Failures carry empty immutable collections, so callers can iterate them without null
         * checks.
         */
        static Result fail(String reason) {
            return new Result(false, reason, "", List.of(), Map.of());
        }
    }
}
