/*
 * Pure rules for routing a worker to ore: reach checks, cycle counts per slice, the upward-escape
 * limit, open-sky pits, and the axes and layer order for digging.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.ArrayList;
import java.util.List;

public final class OreRouteRules {
    private OreRouteRules() {
    }

    public static boolean withinBlockReach(
            int workerX, int workerY, int workerZ, int targetX, int targetY, int targetZ, int maximumAxisDistance
    ) {
        // Reach is checked per axis, a cube rather than a sphere; a negative limit becomes zero,
        // so only the exact block qualifies.
        int reach = Math.max(0, maximumAxisDistance);
        return Math.abs(workerX - targetX) <= reach
                && Math.abs(workerY - targetY) <= reach
                && Math.abs(workerZ - targetZ) <= reach;
    }

    public static int impactCyclesForSlice(int obstructingBlocks, int blocksPerCycle) {
        if (obstructingBlocks <= 0) {
            return 0;
        }
        int throughput = Math.max(1, blocksPerCycle);
        // Ceiling division: 7 blocks at 3 per cycle take 3 cycles.
        return (obstructingBlocks + throughput - 1) / throughput;
    }

    public static boolean canAttemptUpwardEscape(int attempts, int maximumAttempts) {
        return attempts < Math.max(0, maximumAttempts);
    }

    public static boolean isOpenSkyDepression(boolean canSeeSky, int workerY, int surroundingSurfaceY) {
        // Integer.MIN_VALUE means no surface height is known; otherwise the worker must be at
        // least two blocks below it.
        return canSeeSky && surroundingSurfaceY != Integer.MIN_VALUE && workerY + 1 < surroundingSurfaceY;
    }

    public static Orientation orientation(int workerX, int workerZ, int targetX, int targetZ) {
        int dx = targetX - workerX;
        int dz = targetZ - workerZ;
        int directionX;
        int directionZ;
        // Ties go to the X axis. The side vector turns the direction a quarter turn: (1,0) gives
        // side (0,1), and (0,1) gives side (-1,0).
        if (Math.abs(dx) >= Math.abs(dz)) {
            directionX = dx >= 0 ? 1 : -1;
            directionZ = 0;
        } else {
            directionX = 0;
            directionZ = dz >= 0 ? 1 : -1;
        }
        return new Orientation(directionX, directionZ, -directionZ, directionX);
    }

    public static List<EscapeOffset> escapeLayerOffsets(int width, int height) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        int minimumLateral = -(safeWidth / 2);
        int maximumLateral = minimumLateral + safeWidth - 1;
        List<EscapeOffset> offsets = new ArrayList<>(safeWidth * safeHeight);
        // Rows run from the top layer down, lateral from lowest to highest; width 3 and height 2
        // give (-1,2), (0,2), (1,2), then the row at 1.
        for (int vertical = safeHeight; vertical >= 1; vertical--) {
            for (int lateral = minimumLateral; lateral <= maximumLateral; lateral++) {
                offsets.add(new EscapeOffset(lateral, vertical));
            }
        }
        return List.copyOf(offsets);
    }

    public record EscapeOffset(int lateral, int vertical) {
    }

    public record Orientation(int directionX, int directionZ, int sideX, int sideZ) {
    }
}
