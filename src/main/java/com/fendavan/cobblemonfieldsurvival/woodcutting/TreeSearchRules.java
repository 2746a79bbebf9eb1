/*
 * Walks a fixed box of block offsets around a centre one candidate per call, so a scan can resume
 * from a saved integer cursor. It also gives the tick of the next rescan and tests whether a leaf
 * lies within a cube around any detected log.
 */
package com.fendavan.cobblemonfieldsurvival.woodcutting;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class TreeSearchRules {
    public static final int CANDIDATES_PER_TICK = 64;
    public static final long RESCAN_DELAY_TICKS = 40L;
    private static final int HORIZONTAL_RADIUS = 12;
    private static final int MIN_VERTICAL_OFFSET = -3;
    private static final int VERTICAL_LEVELS = 13;
    private static final int WIDTH = HORIZONTAL_RADIUS * 2 + 1;
    /**
     * 25 columns by 13 levels by 25 rows gives 8125 cursor values, 0 to 8124.
     */
    private static final int TOTAL_CANDIDATES = WIDTH * VERTICAL_LEVELS * WIDTH;

    private TreeSearchRules() {}
    public record Offset(int x, int y, int z) {}

    public record Step(int nextCursor, Offset offset, boolean wrapped) {}

    public static Step next(int cursor) {
        // A cursor outside 0..8124 yields no offset, sets wrapped and restarts at 0, so the caller
        // learns the full box has been walked.
        if (cursor < 0 || cursor >= TOTAL_CANDIDATES) return new Step(0, null, true);
        // X varies fastest, then y, then z; cursor 25 gives x = 0 - 12 = -12, y = 1 - 3 = -2, z =
        // 0 - 12 = -12.
        int x = cursor % WIDTH - HORIZONTAL_RADIUS;
        int y = (cursor / WIDTH) % VERTICAL_LEVELS + MIN_VERTICAL_OFFSET;
        int z = cursor / (WIDTH * VERTICAL_LEVELS) - HORIZONTAL_RADIUS;
        return new Step(cursor + 1, new Offset(x, y, z), false);
    }

    public static long nextScanTick(long currentTick) {
        return currentTick + RESCAN_DELAY_TICKS;
    }

    public static boolean nearDetectedTree(BlockPos leaf, List<BlockPos> logs, int radius) {
        // Checks each axis separately, so the area is a cube of side 2 * radius + 1; an empty log
        // list returns false.
        for (BlockPos log : logs) if (Math.abs(leaf.getX() - log.getX()) <= radius && Math.abs(leaf.getY() - log.getY()) <= radius && Math.abs(leaf.getZ() - log.getZ()) <= radius) return true;
        return false;
    }
}
