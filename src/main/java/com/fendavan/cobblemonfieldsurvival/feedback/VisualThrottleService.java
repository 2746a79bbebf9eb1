/*
 * Rate-limits animation, particle and sound effects per entity by remembering the last tick each
 * entity was marked on each channel. Callers ask due and, when they act, call mark; due itself
 * records nothing.
 */
package com.fendavan.cobblemonfieldsurvival.feedback;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-entity cadence guards used to keep repeated gameplay effects from becoming visually noisy. */
public final class VisualThrottleService {
    public enum Channel {
        ANIMATION,
        PARTICLE,
        SOUND
    }

    private final Map<Channel, Map<UUID, Long>> lastTickByChannel =
            new EnumMap<>(Channel.class);

    public VisualThrottleService() {
        // Every channel gets a map up front, so the lookups below never see null.
        for (Channel channel : Channel.values()) {
            lastTickByChannel.put(channel, new HashMap<>());
        }
    }

    public boolean due(Channel channel, UUID entityUuid, long tick, long intervalTicks) {
        Long lastTick = lastTickByChannel.get(channel).get(entityUuid);
        // Unseen entities are always due; an entity marked at tick 100 with interval 20 is due
        // again from tick 120.
        return lastTick == null || tick - lastTick >= intervalTicks;
    }

    public void mark(Channel channel, UUID entityUuid, long tick) {
        lastTickByChannel.get(channel).put(entityUuid, tick);
    }

    public void clear(UUID entityUuid) {
        for (Map<UUID, Long> ticks : lastTickByChannel.values()) {
            ticks.remove(entityUuid);
        }
    }

    public void clear() {
        for (Map<UUID, Long> ticks : lastTickByChannel.values()) {
            ticks.clear();
        }
    }
}
