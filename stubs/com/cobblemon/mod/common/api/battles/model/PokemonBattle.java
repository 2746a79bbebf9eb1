// Stand-in for Cobblemon: a battle between actors; ending it posts the victory event.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final List<BattleActor> actors;
    private boolean ended;

    public PokemonBattle(List<BattleActor> actors) {
        this.actors = List.copyOf(actors);
    }

    public UUID getBattleId() { return battleId; }
    public List<BattleActor> getActors() { return actors; }

    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (BattleActor actor : actors) if (actor instanceof PlayerBattleActor player) players.add(player.getEntity());
        return players;
    }

    public void end(List<BattleActor> winners, boolean wasWildCapture) {
        if (ended) return;
        ended = true;
        List<BattleActor> losers = new ArrayList<>(actors);
        losers.removeAll(winners);
        BattleRegistry.closeBattle(this);
        CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(this, winners, losers, wasWildCapture));
    }
}
