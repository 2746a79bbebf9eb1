// Stand-in for Cobblemon: the behaviour settings of a Pokémon form (only resting is used).
package com.cobblemon.mod.common.pokemon.ai;

public class FormPokemonBehaviour {
    private final RestBehaviour resting = new RestBehaviour();

    public RestBehaviour getResting() { return resting; }
}
