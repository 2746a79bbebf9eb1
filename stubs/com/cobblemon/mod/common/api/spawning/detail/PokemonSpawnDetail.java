// Stand-in for Cobblemon: a spawn entry for a Pokémon.
package com.cobblemon.mod.common.api.spawning.detail;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;

public class PokemonSpawnDetail extends SpawnDetail {
    private final PokemonProperties pokemon;

    public PokemonSpawnDetail(String id, PokemonProperties pokemon, String bucket) {
        super(id, bucket);
        this.pokemon = pokemon;
    }

    public PokemonProperties getPokemon() { return pokemon; }
}
