/*
 * Picks which later slice blocks a multi-block cycle clears alongside the primary one.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.ArrayList;
import java.util.List;

public final class TunnelCycleRules {
    private TunnelCycleRules() {
    }

    public static List<Integer> additionalIndices(int primaryIndex, int sliceBlockCount, int blocksPerCycle) {
        if (primaryIndex < 0 || sliceBlockCount <= 0 || blocksPerCycle <= 1) {
            return List.of();
        }
        // Up to blocksPerCycle-1 following indices, cut off at the slice end: primary 3, 5 blocks
        // and 4 per cycle give only [4].
        int count = Math.min(Math.max(0, blocksPerCycle - 1), Math.max(0, sliceBlockCount - primaryIndex - 1));
        List<Integer> result = new ArrayList<>(count);
        for (int offset = 1; offset <= count; offset++) {
            result.add(primaryIndex + offset);
        }
        return List.copyOf(result);
    }
}
