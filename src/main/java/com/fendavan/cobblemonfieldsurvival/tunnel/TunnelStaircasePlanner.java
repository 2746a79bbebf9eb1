/*
 * Builds a straight staircase excavation plan. Each step clears one slice that is one unit further
 * along the first offset axis and shifted by one on the third axis, and names a stand position one
 * unit behind it.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.ArrayList;
import java.util.List;

public final class TunnelStaircasePlanner {
    private TunnelStaircasePlanner() { }

    /** Each step clears a width-by-height slice one block further along, shifted by one row per step. */
    public static TunnelExcavationPlan straight(int steps, int width, int height) {
        List<TunnelExcavationPlan.Step> result = new ArrayList<>();
        // A step count below 1 still yields a single step.
        for (int i = 0; i < Math.max(1, steps); i++) {
            int down = i;
            List<TunnelExcavationPlan.Offset> blocks = new ArrayList<>();
            // Height is raised to at least 2 and width to at least 1. With width 1 and height 2,
            // step 0 gives offsets (0,0,0) and (0,0,-1), and step 2 gives (2,0,2) and (2,0,1).
            for (int vertical = 0; vertical < Math.max(2, height); vertical++) {
                for (int side = 0; side < Math.max(1, width); side++) blocks.add(new TunnelExcavationPlan.Offset(i, side, down - vertical));
            }
            // For step 0 the stand offset is (-1,0,0). The third component is clamped, so it is
            // never negative.
            TunnelExcavationPlan.Offset stand = new TunnelExcavationPlan.Offset(i - 1, 0, Math.max(0, down - 1));
            result.add(new TunnelExcavationPlan.Step(stand, List.copyOf(blocks)));
        }
        return new TunnelExcavationPlan(TunnelMode.STRAIGHT_STAIRCASE, result);
    }
}
