// Stand-in for Cobblemon: the species a species evolves from.
package com.cobblemon.mod.common.api.pokemon.evolution;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

public class PreEvolution {
    private final String speciesName;

    public PreEvolution(String speciesName) {
        this.speciesName = speciesName;
    }

    public Species getSpecies() { return PokemonSpecies.getByName(speciesName); }
}
