// Stand-in for Cobblemon: a wild Pokémon taking part in a battle.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;

public class PokemonBattleActor extends BattleActor {
    private final BattlePokemon pokemon;

    public PokemonBattleActor(BattlePokemon pokemon) {
        super(pokemon.getOriginalPokemon().getUuid(), List.of(pokemon));
        this.pokemon = pokemon;
    }

    public BattlePokemon getPokemon() { return pokemon; }
}
