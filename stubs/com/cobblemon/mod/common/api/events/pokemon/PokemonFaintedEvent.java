// Stand-in for Cobblemon: a Pokémon's health reached zero.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

public class PokemonFaintedEvent {
    private final Pokemon pokemon;
    private final int faintedTimer;

    public PokemonFaintedEvent(Pokemon pokemon, int faintedTimer) {
        this.pokemon = pokemon;
        this.faintedTimer = faintedTimer;
    }

    public Pokemon getPokemon() { return pokemon; }
}
