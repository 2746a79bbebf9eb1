/*
 * Silently recalls the party Pokémon that have a field entity, by queueing the work on the server.
 * schedule passes recallParty to the server's executor, and recallParty walks the party from
 * CobblemonFieldAccess and returns how many it recalled.
 */
package com.fendavan.cobblemonfieldsurvival.lifecycle;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;

import net.minecraft.server.level.ServerPlayer;

/**
 * 次元移動時に <b>プレイヤーの全パーティ</b> のうちフィールド実体を持つ Pokémon を呼び戻す。
 *
 * <p>プレイヤーへのフィードバックは送らず、<b>サイレントに呼び戻すのみ</b> にする
 * （失敗は {@link System#err} にのみ記録する）。
 */
public final class DimensionRecallService {
    private DimensionRecallService() {
    }

    /**
     * サーバーのスケジューラ経由で呼び戻す。
     */
    public static void schedule(ServerPlayer player) {
        // Without a server there is nothing to queue the task on, so nothing is recalled.
        if (player == null || player.getServer() == null) {
            return;
        }
        player.getServer().execute(() -> recallParty(player));
    }

    static int recallParty(ServerPlayer player) {
        int recalled = 0;
        try {
            for (Object object : CobblemonFieldAccess.playerParty(player)) {
                if (object instanceof Pokemon pokemon && pokemon.getEntity() != null) {
                    pokemon.recall();
                    recalled++;
                }
            }
        } catch (Throwable error) {
            // A throw stops the loop; Pokémon recalled before it stay recalled, and the returned
            // count covers only them.
            System.err.println("[Cobblemon Field Survival] Could not recall the complete party after dimension change: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
        }
        return recalled;
    }
}
