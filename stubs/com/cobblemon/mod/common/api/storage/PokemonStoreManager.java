// Stand-in for Cobblemon: the parties of all players, created on first use.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;

public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(ServerPlayer player) {
        return getParty(player.getUUID());
    }

    public PlayerPartyStore getParty(UUID playerId) {
        return parties.computeIfAbsent(playerId, PlayerPartyStore::new);
    }

    public PlayerPartyStore getParty(UUID playerId, RegistryAccess registryAccess) {
        return getParty(playerId);
    }

    // Host side: the per-second pass of every online player's party.
    public void onSecondPassed(Iterable<ServerPlayer> players) {
        for (ServerPlayer player : players) getParty(player).onSecondPassed(player);
    }
}
