// Stand-in for Cobblemon: a Pokémon taking part in a battle, with the opponents it has faced.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.LinkedHashSet;
import java.util.Set;

public class BattlePokemon {
    private final Pokemon originalPokemon;
    private final Set<BattlePokemon> facedOpponents = new LinkedHashSet<>();

    public BattlePokemon(Pokemon originalPokemon) {
        this.originalPokemon = originalPokemon;
    }

    public Pokemon getOriginalPokemon() { return originalPokemon; }
    public PokemonEntity getEntity() { return originalPokemon.getEntity(); }
    public Set<BattlePokemon> getFacedOpponents() { return facedOpponents; }

    public void face(BattlePokemon opponent) {
        facedOpponents.add(opponent);
        opponent.facedOpponents.add(this);
    }
}
