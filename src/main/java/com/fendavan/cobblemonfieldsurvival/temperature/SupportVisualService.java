/*
 * Keeps at most one visual per supporting Pokémon in an insertion-ordered map keyed by the
 * Pokémon's UUID, so starting again for the same Pokémon overwrites its entry while keeping its
 * original iteration position. activeSnapshot drops entries whose end tick has been reached before
 * copying, and cancel removes one entry without starting another.
 */
package com.fendavan.cobblemonfieldsurvival.temperature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tick-based owner for supporting-Pokémon visuals. A supporter can have only one
 * visual at a time; explicitly stopping it must not create an implicit replacement.
 */
public final class SupportVisualService {
    public record Visual(UUID pokemonUuid, UUID targetUuid, long untilTick,
                         long particleStartTick) {
        public boolean expired(long tick) {
            // The end tick is exclusive: a visual lasting until tick 100 is already expired at
            // tick 100.
            return tick >= untilTick;
        }

        /**
         * Particles are due only on the exact start tick, so a caller that does not check on that
         * tick never sees them.
         */
        public boolean particlesDue(long tick) {
            return tick == particleStartTick;
        }
    }

    private final Map<UUID, Visual> visualsByPokemon = new LinkedHashMap<>();

    public void start(UUID pokemonUuid, UUID targetUuid, long untilTick) {
        // A start tick of Long.MAX_VALUE keeps particlesDue false for any reachable tick.
        start(pokemonUuid, targetUuid, untilTick, Long.MAX_VALUE);
    }

    public void start(UUID pokemonUuid, UUID targetUuid, long untilTick, long particleStartTick) {
        visualsByPokemon.put(pokemonUuid, new Visual(pokemonUuid, targetUuid, untilTick,
                particleStartTick));
    }

    public Visual cancel(UUID pokemonUuid) {
        return visualsByPokemon.remove(pokemonUuid);
    }

    /**
     * Returns a copy, so a caller can iterate it while start or cancel changes the map.
     */
    public List<Visual> snapshot() {
        return new ArrayList<>(visualsByPokemon.values());
    }

    public List<Visual> activeSnapshot(long tick) {
        visualsByPokemon.values().removeIf(visual -> visual.expired(tick));
        return snapshot();
    }

    public boolean isEmpty() {
        return visualsByPokemon.isEmpty();
    }

    public void clear() {
        visualsByPokemon.clear();
    }
}
