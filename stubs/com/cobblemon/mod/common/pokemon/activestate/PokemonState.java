// Stand-in for Cobblemon: where a Pokémon currently is (sent out or not).
package com.cobblemon.mod.common.pokemon.activestate;

public abstract class PokemonState {
}
