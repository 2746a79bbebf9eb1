package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.network.FieldConfigPayload;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends the server's field progression values to clients: to each player on login, and to everyone
 * after /cbs reload. The client installs them through FieldConfigPayload.handle.
 */
public final class FieldConfigSyncService {
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, new FieldConfigPayload(FieldProgressionConfig.networkSnapshot()));
        }
    }

    public static void sendAll(MinecraftServer server) {
        FieldConfigPayload payload = new FieldConfigPayload(FieldProgressionConfig.networkSnapshot());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
