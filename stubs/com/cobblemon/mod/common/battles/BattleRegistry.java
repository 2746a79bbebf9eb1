// Stand-in for Cobblemon: running battles by id and by participating player.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * This stub only records running battles in two maps, by battle id and by each player's id, and
 * posts the start events; Cobblemon itself also runs each battle in its Showdown battle engine.
 */
public final class BattleRegistry {
    public static final BattleRegistry INSTANCE = new BattleRegistry();
    private static final Map<UUID, PokemonBattle> BATTLES = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> PLAYER_BATTLES = new ConcurrentHashMap<>();

    private BattleRegistry() {}

    // Posts BATTLE_STARTED_PRE; a cancelled start returns the reason and registers nothing.
    public static Component startBattle(PokemonBattle battle) {
        for (ServerPlayer player : battle.getPlayers()) {
            if (PLAYER_BATTLES.containsKey(player.getUUID())) return Component.literal(player.getName().getString() + " is already in a battle.");
        }
        BattleStartedEvent.Pre pre = CobblemonEvents.BATTLE_STARTED_PRE.post(new BattleStartedEvent.Pre(battle));
        if (pre.isCanceled()) return pre.getReason() == null ? Component.literal("The battle was cancelled.") : pre.getReason();
        BATTLES.put(battle.getBattleId(), battle);
        for (ServerPlayer player : battle.getPlayers()) PLAYER_BATTLES.put(player.getUUID(), battle.getBattleId());
        CobblemonEvents.BATTLE_STARTED_POST.post(new BattleStartedEvent.Post(battle));
        return null;
    }

    public static void closeBattle(PokemonBattle battle) {
        BATTLES.remove(battle.getBattleId());
        PLAYER_BATTLES.values().removeIf(id -> id.equals(battle.getBattleId()));
    }

    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return getBattleByParticipatingPlayerId(player.getUUID());
    }

    public static PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        UUID battleId = PLAYER_BATTLES.get(playerId);
        return battleId == null ? null : BATTLES.get(battleId);
    }
}
