// Stand-in for Cobblemon: the client's six party slots (empty slots are null), filled by the host's sync.
package com.cobblemon.mod.common.client.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ClientParty implements Iterable<Pokemon> {
    private final Pokemon[] slots = new Pokemon[6];

    public synchronized List<Pokemon> getSlots() { return new ArrayList<>(Arrays.asList(slots)); }

    // Copies the given list into the slots, leaving the rest empty.
    public synchronized void setAll(List<Pokemon> pokemon) {
        Arrays.fill(slots, null);
        for (int slot = 0; slot < Math.min(6, pokemon.size()); slot++) slots[slot] = pokemon.get(slot);
    }

    @Override
    public synchronized Iterator<Pokemon> iterator() {
        return Arrays.stream(slots).filter(Objects::nonNull).toList().iterator();
    }
}
