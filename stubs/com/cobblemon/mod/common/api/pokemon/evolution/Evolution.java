// Stand-in for Cobblemon: one evolution step of a species, with the result it leads to.
package com.cobblemon.mod.common.api.pokemon.evolution;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;

public class Evolution {
    private final String id;
    private final PokemonProperties result;

    public Evolution(String id, PokemonProperties result) {
        this.id = id;
        this.result = result;
    }

    public PokemonProperties getResult() { return result; }
}
