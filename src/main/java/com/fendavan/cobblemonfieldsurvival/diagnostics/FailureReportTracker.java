/*
 * Remembers which diagnostic channels have already reported, so a caller can act on only the first
 * report per channel until clear resets the set.
 */
package com.fendavan.cobblemonfieldsurvival.diagnostics;

import java.util.EnumSet;
import java.util.Set;

public final class FailureReportTracker {
    public enum Channel {
        INTEGRATION,
        ANIMATION,
        PARTICLE,
        SOUND,
        HEAT_SOURCE,
        SLEEP_STATE,
        WETNESS,
        ENVIRONMENT_CHECK
    }

    private final Set<Channel> reported = EnumSet.noneOf(Channel.class);

    public boolean first(Channel channel) {
        // True only when the channel was not yet recorded.
        return reported.add(channel);
    }

    public boolean wasReported(Channel channel) {
        return reported.contains(channel);
    }

    public void clear() {
        reported.clear();
    }
}
