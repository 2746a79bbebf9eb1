/*
 * Records which entity a player pinged, in which dimension and between which ticks. It tells
 * whether the mark is still active, and whether a new ping at the same target comes soon enough to
 * count as a repeat.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.UUID;

/** Dimension-scoped expiring mark for an entity pinged directly by a player. */
public record PingEntityMark(
        String dimension,
        UUID entityUuid,
        long createdAtTick,
        long expiresAtTick
) {

    /**
     * Thirty seconds at 20 ticks per second, which is 600 ticks.
     */
    public static final long LIFETIME_TICKS = 30L * 20L;

    /** Window in which a second ping of the same target counts as a repeated ping. */
    public static final long DOUBLE_PING_WINDOW_TICKS = 40L;

    /**
     * A null dimension becomes empty, a negative creation tick becomes 0, and expiry is raised so
     * it is never before creation.
     */
    public PingEntityMark {
        dimension = dimension == null ? "" : dimension;
        if (entityUuid == null) {
            throw new IllegalArgumentException("entityUuid");
        }
        createdAtTick = Math.max(0L, createdAtTick);
        expiresAtTick = Math.max(createdAtTick, expiresAtTick);
    }

    /**
     * Creation is inferred as expiry minus LIFETIME_TICKS, floored at 0; for example, expiry 1000
     * gives creation 400.
     */
    public PingEntityMark(String dimension, UUID entityUuid, long expiresAtTick) {
        this(
                dimension,
                entityUuid,
                Math.max(0L, expiresAtTick - LIFETIME_TICKS),
                expiresAtTick
        );
    }

    public static PingEntityMark create(String dimension, UUID entityUuid, long currentTick) {
        // Saturates at Long.MAX_VALUE instead of overflowing when currentTick is huge.
        long expiresAt = currentTick > Long.MAX_VALUE - LIFETIME_TICKS
                ? Long.MAX_VALUE
                : currentTick + LIFETIME_TICKS;
        return new PingEntityMark(dimension, entityUuid, currentTick, expiresAt);
    }

    public boolean active(String currentDimension, long currentTick) {
        // Expiry is inclusive, so a mark expiring at tick 600 is still active at tick 600.
        return expiresAtTick >= currentTick && dimension.equals(currentDimension);
    }

    public boolean repeatedTarget(String currentDimension, UUID targetUuid, long currentTick) {
        // A mark created at tick 100 counts as a repeat for a ping at tick 140, but not at tick
        // 141.
        return active(currentDimension, currentTick)
                && entityUuid.equals(targetUuid)
                && currentTick >= createdAtTick
                && currentTick - createdAtTick <= DOUBLE_PING_WINDOW_TICKS;
    }

}
