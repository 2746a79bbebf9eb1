/*
 * Maps each pair of player UUID and passive name to the UUID of the Pokémon currently providing
 * that passive.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Tracks which Pokémon provides each named passive for a player. */
public final class PassiveProviderTracker {
    private final Map<Key, UUID> providers = new HashMap<>();

    /**
     * Returns true on the first activation or when a different Pokémon takes over, and false when
     * the same provider activates again.
     */
    public boolean activate(UUID playerUuid, String passive, UUID providerUuid) {
        UUID previous = providers.put(new Key(playerUuid, passive), providerUuid);
        return !providerUuid.equals(previous);
    }

    public void stop(UUID playerUuid, String passive) {
        providers.remove(new Key(playerUuid, passive));
    }

    public void removeOwner(UUID playerUuid) {
        // Drops every passive recorded for that player.
        providers.keySet().removeIf(key -> playerUuid.equals(key.playerUuid));
    }

    public void clear() {
        providers.clear();
    }

    private record Key(UUID playerUuid, String passive) {}
}
