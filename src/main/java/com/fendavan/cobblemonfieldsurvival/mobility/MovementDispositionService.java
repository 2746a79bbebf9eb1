/*
 * Stores one movement command per Pokémon UUID with its owner, its mode string and anchor
 * coordinates; a later assign replaces the earlier one. It also holds the pure decision rules the
 * executor applies each tick. Modes are compared as the strings "stay", "come" and "go", and any
 * other mode falls through to the follow-owner distances.
 */
package com.fendavan.cobblemonfieldsurvival.mobility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Stay, come and go commands for owned Pokémon, keyed by Pokémon UUID. */
public final class MovementDispositionService {
    public enum TickDecision {
        PAUSE_FOR_ACTION, MOVE_TO_DESTINATION, SETTLE_AT_DESTINATION, RETURN_TO_ANCHOR,
        HOLD_POSITION, FOLLOW_OWNER, STOP_NEAR_OWNER, WAIT
    }

    public record Command(UUID owner, String mode, double x, double y, double z) {}

    private final Map<UUID, Command> commands = new HashMap<>();

    public void assign(UUID pokemon, UUID owner, String mode, double x, double y, double z) {
        commands.put(pokemon, new Command(owner, mode, x, y, z));
    }

    public Command get(UUID pokemon) { return commands.get(pokemon); }
    public boolean contains(UUID pokemon) { return commands.containsKey(pokemon); }
    public boolean isEmpty() { return commands.isEmpty(); }
    public boolean isStaying(UUID pokemon) {
        var command = commands.get(pokemon);
        return command != null && "stay".equals(command.mode());
    }
    public Command remove(UUID pokemon) { return commands.remove(pokemon); }

    /**
     * Returns how many commands were dropped; an owner with three commanded Pokémon gives 3.
     */
    public int removeOwner(UUID owner) {
        int before = commands.size();
        commands.entrySet().removeIf(e -> owner.equals(e.getValue().owner()));
        return before - commands.size();
    }

    /**
     * Copies the map, but the immutable Command records are shared.
     */
    public Map<UUID, Command> snapshot() { return new HashMap<>(commands); }
    public void clear() { commands.clear(); }

    /**
     * Every condition must hold; a fainted Pokémon is unavailable even if its entity is alive.
     */
    public static boolean providerAvailable(boolean ownerAlive, boolean summoned, boolean sameDimension,
                                            boolean entityAlive, boolean fainted) {
        return ownerAlive && summoned && sameDimension && entityAlive && !fainted;
    }

    /**
     * All thresholds are squared distances. Go settles under 2 blocks (4) and stay returns beyond
     * 1.5 blocks (2.25). Everything else, including a null command, follows beyond 4 blocks (16)
     * and stops under 2.5 blocks (6.25). Between these it waits, so 3 blocks (9) gives WAIT.
     */
    public static TickDecision tickDecision(Command command, boolean foregroundOwnsMovement,
                                            double squaredDistanceToAnchor) {
        if (foregroundOwnsMovement) return TickDecision.PAUSE_FOR_ACTION;
        if (command != null && "go".equals(command.mode()))
            return squaredDistanceToAnchor < 4 ? TickDecision.SETTLE_AT_DESTINATION
                    : TickDecision.MOVE_TO_DESTINATION;
        if (command != null && "stay".equals(command.mode()))
            return squaredDistanceToAnchor > 2.25 ? TickDecision.RETURN_TO_ANCHOR
                    : TickDecision.HOLD_POSITION;
        if (squaredDistanceToAnchor > 16) return TickDecision.FOLLOW_OWNER;
        if (squaredDistanceToAnchor < 6.25) return TickDecision.STOP_NEAR_OWNER;
        return TickDecision.WAIT;
    }
}
