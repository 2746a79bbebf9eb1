/*
 * Tracks at most one task per Pokemon UUID, reading owner and Pokemon ids from each task through
 * the supplied functions. register replaces any earlier task for the same Pokemon, and removeOwner
 * drops every task belonging to one owner.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** Single-slot registry: each Pokemon holds at most one task at a time. */
public final class PokemonTaskRegistry<T> {

    private final Map<UUID, T> tasksByPokemon = new HashMap<>();
    private final Function<T, UUID> ownerId;
    private final Function<T, UUID> pokemonId;

    public PokemonTaskRegistry(Function<T, UUID> ownerId, Function<T, UUID> pokemonId) {
        this.ownerId = ownerId;
        this.pokemonId = pokemonId;
    }

    public boolean contains(UUID pokemonUuid) {
        return tasksByPokemon.containsKey(pokemonUuid);
    }

    public T get(UUID pokemonUuid) {
        return tasksByPokemon.get(pokemonUuid);
    }

    public T register(T task) {
        // Returns the replaced task, or null if there was none, so the caller can stop the old
        // one.
        return tasksByPokemon.put(pokemonId.apply(task), task);
    }

    public T remove(UUID pokemonUuid) {
        return tasksByPokemon.remove(pokemonUuid);
    }

    public List<T> removeOwner(UUID ownerUuid) {
        List<T> removed = new ArrayList<>();
        // Iterating a snapshot lets entries be removed from the live map without a
        // ConcurrentModificationException.
        for (T task : snapshot()) {
            if (!ownerUuid.equals(ownerId.apply(task))) {
                continue;
            }
            UUID pokemonUuid = pokemonId.apply(task);
            // The two-argument remove drops the entry only while it still maps to this exact task.
            if (tasksByPokemon.remove(pokemonUuid, task)) {
                removed.add(task);
            }
        }
        return removed;
    }

    public List<T> snapshot() {
        return new ArrayList<>(tasksByPokemon.values());
    }

    public boolean isEmpty() {
        return tasksByPokemon.isEmpty();
    }

    public void clear() {
        tasksByPokemon.clear();
    }

}
