/*
 * Scans a cube around a center in fixed-size chunks, tracking the eligible position nearest the
 * center. Callers carry cursor, best and bestDistance from each Step into the next advance call
 * until complete() is true.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import net.minecraft.core.BlockPos;

public final class OreTargetScan {
    public static final int POSITIONS_PER_TICK = 640;

    private OreTargetScan() {
    }

    public static Step advance(
            BlockPos center,
            int radius,
            int cursor,
            BlockPos currentBest,
            double currentBestDistance,
            CandidateEligibility eligibility
    ) throws Exception {
        int diameter = radius * 2 + 1;
        int total = diameter * diameter * diameter;
        int nextCursor = cursor;
        BlockPos best = currentBest;
        double bestDistance = currentBestDistance;

        int remaining = POSITIONS_PER_TICK;
        // At most 640 positions per call; on equal distance the earlier position is kept.
        while (remaining-- > 0 && nextCursor < total) {
            BlockPos candidate = position(center, radius, diameter, nextCursor++);
            if (!eligibility.test(candidate)) {
                continue;
            }
            double distance = candidate.distSqr(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate.immutable();
            }
        }
        return new Step(nextCursor, total, best, bestDistance);
    }

    private static BlockPos position(BlockPos center, int radius, int diameter, int index) {
        // x varies fastest, then z, then y; with radius 1, index 4 maps to offset (0,-1,0).
        int dx = index % diameter - radius;
        int yz = index / diameter;
        int dz = yz % diameter - radius;
        int dy = yz / diameter - radius;
        return center.offset(dx, dy, dz);
    }

    @FunctionalInterface
    public interface CandidateEligibility {
        /**
         * Checks may throw; advance passes the exception on to its caller.
         */
        boolean test(BlockPos pos) throws Exception;
    }

    public record Step(int cursor, int total, BlockPos best, double bestDistance) {
        public boolean complete() {
            return cursor >= total;
        }

        /**
         * Integer percent of positions visited, rounded down.
         */
        public int progressPercent() {
            return cursor * 100 / total;
        }
    }
}
