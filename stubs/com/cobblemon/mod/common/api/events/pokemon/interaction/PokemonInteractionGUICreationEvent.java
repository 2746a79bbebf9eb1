// Stand-in for Cobblemon: the interaction wheel of a Pokémon is being built; handlers add options to it.
package com.cobblemon.mod.common.api.events.pokemon.interaction;

import com.cobblemon.mod.common.client.gui.interact.wheel.InteractWheelOption;
import com.cobblemon.mod.common.client.gui.interact.wheel.Orientation;
import com.google.common.collect.Multimap;
import java.util.UUID;

public class PokemonInteractionGUICreationEvent {
    private final UUID pokemonID;
    private final boolean canMountShoulder;
    private final Multimap<Orientation, InteractWheelOption> options;

    public PokemonInteractionGUICreationEvent(UUID pokemonID, boolean canMountShoulder, Multimap<Orientation, InteractWheelOption> options) {
        this.pokemonID = pokemonID;
        this.canMountShoulder = canMountShoulder;
        this.options = options;
    }

    public UUID getPokemonID() { return pokemonID; }

    // Puts the option in the first direction that has none yet; returns false when all are taken.
    public boolean addFillingOption(InteractWheelOption option) {
        for (Orientation orientation : Orientation.values()) {
            if (!options.containsKey(orientation)) {
                options.put(orientation, option);
                return true;
            }
        }
        return false;
    }
}
