// Stand-in for Cobblemon: a player's party of up to six Pokémon; ticks friendship for fielded members each second.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerPartyStore implements Iterable<Pokemon> {
    public static final int SLOTS = 6;
    // Seconds a Pokémon must stay sent out for each point of friendship.
    public static final int FIELDED_FRIENDSHIP_SECONDS = 120;

    private final UUID playerUUID;
    private final Pokemon[] slots = new Pokemon[SLOTS];
    private final Map<UUID, Integer> fieldedSeconds = new HashMap<>();

    public PlayerPartyStore(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public int size() { return SLOTS; }
    public Pokemon get(int slot) { return slot >= 0 && slot < SLOTS ? slots[slot] : null; }

    public synchronized boolean add(Pokemon pokemon) {
        for (int slot = 0; slot < SLOTS; slot++) {
            if (slots[slot] == null) {
                set(slot, pokemon);
                return true;
            }
        }
        return false;
    }

    public synchronized void set(int slot, Pokemon pokemon) {
        slots[slot] = pokemon;
    }

    // Adds the Pokémon and records the player as its owner.
    public boolean add(ServerPlayer owner, Pokemon pokemon) {
        pokemon.setOwner(owner);
        return add(pokemon);
    }

    public synchronized boolean remove(Pokemon pokemon) {
        for (int slot = 0; slot < SLOTS; slot++) {
            if (slots[slot] == pokemon) {
                pokemon.recall();
                slots[slot] = null;
                fieldedSeconds.remove(pokemon.getUuid());
                return true;
            }
        }
        return false;
    }

    public synchronized List<Pokemon> toGappyList() { return new ArrayList<>(java.util.Arrays.asList(slots)); }

    // Called once a second: every sent-out member earns one friendship per FIELDED_FRIENDSHIP_SECONDS.
    public void onSecondPassed(ServerPlayer player) {
        for (Pokemon pokemon : this) {
            if (!(pokemon.getState() instanceof SentOutState)) continue;
            int seconds = fieldedSeconds.merge(pokemon.getUuid(), 1, Integer::sum);
            if (seconds >= FIELDED_FRIENDSHIP_SECONDS) {
                fieldedSeconds.put(pokemon.getUuid(), 0);
                Pokemon.incrementFriendship$default(pokemon, 1, false, 2, null);
            }
        }
    }

    @Override
    public synchronized Iterator<Pokemon> iterator() {
        List<Pokemon> present = new ArrayList<>();
        for (Pokemon pokemon : slots) if (pokemon != null) present.add(pokemon);
        return present.iterator();
    }
}
