package com.fendavan.cobblemonfieldsurvival.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Framework-free store for pending casts, one per player. */
public final class PendingCastService<T extends PendingCastService.TimedCast> {

    /** Read-only contract for a cast that fires at a given tick. */
    public interface TimedCast {

        long triggerTick();

        UUID pokemonUuid();
    }

    /**
     * Keyed by player UUID, so put() replaces that player's earlier cast and returns it.
     */
    private final Map<UUID, T> casts;

    public PendingCastService() {
        this(new HashMap<>());
    }

    /**
     * The given map becomes the store itself, so later changes to it through the caller show up
     * here.
     */
    PendingCastService(Map<UUID, T> casts) {
        this.casts = casts;
    }

    public T put(UUID playerUuid, T cast) {
        return casts.put(playerUuid, cast);
    }

    public T get(UUID playerUuid) {
        return casts.get(playerUuid);
    }

    public T remove(UUID playerUuid) {
        return casts.remove(playerUuid);
    }

    public boolean containsPlayer(UUID playerUuid) {
        return casts.containsKey(playerUuid);
    }

    public boolean isEmpty() {
        return casts.isEmpty();
    }

    public void clear() {
        casts.clear();
    }

    /**
     * Removes and returns every cast whose trigger tick is at or before the given tick. The order
     * follows map iteration, not trigger time.
     */
    public List<DueCast<T>> takeDue(long tick) {
        if (casts.isEmpty()) { // avoid allocating a snapshot when nothing is pending
            return List.of();
        }
        List<DueCast<T>> due = new ArrayList<>();
        // Snapshot first, then claim each due entry individually so that an entry replaced
        // in the meantime is not taken.
        for (Map.Entry<UUID, T> entry : new ArrayList<>(casts.entrySet())) {
            if (tick < entry.getValue().triggerTick()) {
                continue;
            }
            if (casts.remove(entry.getKey(), entry.getValue())) {
                due.add(new DueCast<>(entry.getKey(), entry.getValue()));
            }
        }
        return due;
    }

    /**
     * Removes only when the player's cast belongs to that Pokemon. Otherwise it returns null and
     * leaves the cast in place.
     */
    public T removeForPokemon(UUID playerUuid, UUID pokemonUuid) {
        T cast = casts.get(playerUuid);
        if (cast == null || !cast.pokemonUuid().equals(pokemonUuid)) {
            return null;
        }
        // Two-argument remove only succeeds if the same cast is still stored, so one that was
        // replaced in the meantime is kept.
        return casts.remove(playerUuid, cast) ? cast : null;
    }

    public boolean belongsTo(UUID playerUuid, UUID pokemonUuid) {
        T cast = casts.get(playerUuid);
        return cast != null && cast.pokemonUuid().equals(pokemonUuid);
    }

    public record DueCast<T extends TimedCast>(UUID playerUuid, T cast) {
    }

}
