/*
 * Carries out movement commands stored in MovementDispositionService through the Actor interface,
 * which wraps one entity. issue records stay or come at the actor's current position, and issueGo
 * records target coordinates. tick is meant to run repeatedly: it resolves each recorded entity
 * through World, asks MovementDispositionService.tickDecision what to do and calls the matching
 * Actor methods. Commands whose entity cannot be resolved, or whose calls throw, are removed from
 * the state.
 */
package com.fendavan.cobblemonfieldsurvival.mobility;

import java.util.Map;
import java.util.UUID;

/**
 * Applies stay, come and go commands through a narrow Minecraft-entity abstraction.
 */
public final class MovementCommandExecutor {
    public record Position(double x, double y, double z) {
        /**
         * Squared distance avoids a square root; the thresholds in tickDecision are squared to
         * match.
         */
        public double distanceSquared(double tx, double ty, double tz) {
            double dx = x - tx, dy = y - ty, dz = z - tz;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    public interface Actor {
        Position position() throws Exception;
        boolean foregroundOwnsMovement();
        double distanceToOwnerSquared() throws Exception;
        void stopPingFollowing();
        void stopNavigation();
        void holdHorizontalVelocity();
        void moveTo(double x, double y, double z, double speed);
        void followOwner(double speed);
    }

    public interface World { Actor resolve(UUID owner, UUID entity) throws Exception; }

    private MovementCommandExecutor() {}

    /**
     * Only "stay" and "come" are accepted; any other mode throws before the actor is touched. The
     * stored anchor is the actor's position at this moment. For come it is recorded, but tick
     * measures distance to the owner instead.
     */
    public static void issue(MovementDispositionService state, UUID owner, UUID entity, String mode, Actor actor)
            throws Exception {
        if (!"stay".equals(mode) && !"come".equals(mode))
            throw new IllegalArgumentException("Unsupported movement disposition: " + mode);
        actor.stopPingFollowing();
        if (!actor.foregroundOwnsMovement()) actor.stopNavigation();
        Position p = actor.position();
        state.assign(entity, owner, mode, p.x(), p.y(), p.z());
    }

    /**
     * Unlike issue, this neither stops ping following nor checks a mode, and it always records
     * "go" at the given coordinates.
     */
    public static void issueGo(MovementDispositionService state, UUID owner, UUID entity,
                               double x, double y, double z, Actor actor) throws Exception {
        if (!actor.foregroundOwnsMovement()) actor.stopNavigation();
        state.assign(entity, owner, "go", x, y, z);
    }

    /**
     * Iterates over a snapshot because entries are removed or reassigned inside the loop; an empty
     * state returns at once.
     */
    public static void tick(MovementDispositionService state, World world, double speed) {
        if (state.isEmpty()) return;
        for (var entry : state.snapshot().entrySet()) {
            try {
                var command = entry.getValue();
                Actor actor = world.resolve(command.owner(), entry.getKey());
                if (actor == null) { state.remove(entry.getKey()); continue; }
                // Entities whose foreground owns movement are skipped here, so tickDecision always
                // gets false and PAUSE_FOR_ACTION is not reached from this loop.
                if (actor.foregroundOwnsMovement()) continue;
                // Stay and go measure to the stored point; come and any other mode measure to the
                // owner.
                double squaredDistance = "stay".equals(command.mode()) || "go".equals(command.mode())
                        ? actor.position().distanceSquared(command.x(), command.y(), command.z())
                        : actor.distanceToOwnerSquared();
                switch (MovementDispositionService.tickDecision(command, false, squaredDistance)) {
                    case PAUSE_FOR_ACTION -> {}
                    // A go command becomes a stay at the same coordinates once within 2 blocks, so
                    // from the next tick the entity holds there.
                    case SETTLE_AT_DESTINATION -> {
                        actor.stopNavigation();
                        state.assign(entry.getKey(), command.owner(), "stay",
                                command.x(), command.y(), command.z());
                    }
                    // Go uses a fixed speed of 1.2, a stay return uses the caller's speed, and
                    // follow uses speed times 1.15 (1.0 becomes 1.15).
                    case MOVE_TO_DESTINATION -> actor.moveTo(command.x(), command.y(), command.z(), 1.2);
                    case RETURN_TO_ANCHOR -> actor.moveTo(command.x(), command.y(), command.z(), speed);
                    case HOLD_POSITION -> { actor.stopNavigation(); actor.holdHorizontalVelocity(); }
                    case FOLLOW_OWNER -> actor.followOwner(speed * 1.15);
                    case STOP_NEAR_OWNER -> actor.stopNavigation();
                    case WAIT -> {}
                }
            } catch (Exception | LinkageError invalid) {
                state.remove(entry.getKey());
            }
        }
    }
}
