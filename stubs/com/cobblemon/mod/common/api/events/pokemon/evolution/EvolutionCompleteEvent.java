// Stand-in for Cobblemon: a Pokémon finished evolving.
package com.cobblemon.mod.common.api.events.pokemon.evolution;

import com.cobblemon.mod.common.pokemon.Pokemon;

public class EvolutionCompleteEvent {
    private final Pokemon pokemon;
    private final String evolvedInto;

    public EvolutionCompleteEvent(Pokemon pokemon, String evolvedInto) {
        this.pokemon = pokemon;
        this.evolvedInto = evolvedInto;
    }

    public Pokemon getPokemon() { return pokemon; }
}
