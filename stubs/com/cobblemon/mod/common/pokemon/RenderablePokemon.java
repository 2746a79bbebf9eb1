// Stand-in for Cobblemon: what a model widget needs to draw a Pokémon.
package com.cobblemon.mod.common.pokemon;

import java.util.Set;

public record RenderablePokemon(Species species, Set<String> aspects) {
    public Species getSpecies() { return species; }
}
