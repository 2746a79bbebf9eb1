// Stand-in for Cobblemon: the state of a Pokémon held in its ball.
package com.cobblemon.mod.common.pokemon.activestate;

public class InactivePokemonState extends PokemonState {
}
