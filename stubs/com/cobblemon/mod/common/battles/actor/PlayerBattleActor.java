// Stand-in for Cobblemon: a player taking part in a battle.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

public class PlayerBattleActor extends BattleActor {
    private final ServerPlayer entity;

    public PlayerBattleActor(ServerPlayer player, List<BattlePokemon> pokemonList) {
        super(player.getUUID(), pokemonList);
        this.entity = player;
    }

    public ServerPlayer getEntity() { return entity; }
}
