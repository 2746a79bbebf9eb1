/*
 * Immutable plan of excavation steps, each pairing a stand offset with the block offsets to clear
 * from there.
 */
package com.fendavan.cobblemonfieldsurvival.tunnel;

import java.util.List;

public record TunnelExcavationPlan(
        TunnelMode mode,
        List<TunnelExcavationPlan.Step> steps
) {
    public TunnelExcavationPlan {
        steps = List.copyOf(steps);
    }

    public record Step(Offset stand, List<Offset> blocks) {
        public Step {
            blocks = List.copyOf(blocks);
        }
    }

    public record Offset(int forward, int side, int down) {
    }
}
