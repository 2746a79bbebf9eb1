/*
 * Holds one ping and one mark per owner, and a map from following Pokemon to their owner, with
 * ping and mark types left to the caller. A tick loop can check hasFollowers cheaply, then iterate
 * followerSnapshot while calling stopFollowing. removeOwner drops everything tied to one owner,
 * and clear wipes all three maps.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Generic, framework-free state for ping, mark, follow commands and tick cleanup. */
public final class PingCommandState<P, M> {

    private final Map<UUID, P> pingsByOwner = new HashMap<>();
    private final Map<UUID, M> marksByOwner = new HashMap<>();
    /**
     * Keyed by Pokemon UUID with the owner UUID as the value, so one owner can have many followers
     * but each Pokemon follows at most one owner.
     */
    private final Map<UUID, UUID> followerOwners = new HashMap<>();

    public P ping(UUID ownerUuid) {
        return pingsByOwner.get(ownerUuid);
    }

    public void setPing(UUID ownerUuid, P ping) {
        pingsByOwner.put(ownerUuid, ping);
    }

    public M mark(UUID ownerUuid) {
        return marksByOwner.get(ownerUuid);
    }

    public void setMark(UUID ownerUuid, M mark) {
        marksByOwner.put(ownerUuid, mark);
    }

    public void removeMark(UUID ownerUuid) {
        marksByOwner.remove(ownerUuid);
    }

    public void follow(UUID pokemonUuid, UUID ownerUuid) {
        followerOwners.put(pokemonUuid, ownerUuid);
    }

    public boolean isFollowing(UUID pokemonUuid) {
        return followerOwners.containsKey(pokemonUuid);
    }

    public void stopFollowing(UUID pokemonUuid) {
        followerOwners.remove(pokemonUuid);
    }

    public void stopFollowing(Collection<UUID> pokemonUuids) {
        for (UUID pokemonUuid : pokemonUuids) {
            followerOwners.remove(pokemonUuid);
        }
    }

    public boolean hasFollowers() {
        return !followerOwners.isEmpty();
    }

    public Map<UUID, UUID> followerSnapshot() {
        // Map.copyOf returns an immutable copy, so callers can iterate it while stopping
        // followers; it throws if any key or value is null.
        return Map.copyOf(followerOwners);
    }

    public void removeOwner(UUID ownerUuid) {
        pingsByOwner.remove(ownerUuid);
        marksByOwner.remove(ownerUuid);
        // Followers are matched by value, so this scans the whole follower map.
        followerOwners.entrySet().removeIf(entry -> ownerUuid.equals(entry.getValue()));
    }

    public void clear() {
        pingsByOwner.clear();
        marksByOwner.clear();
        followerOwners.clear();
    }

}
