// Stand-in for NeoForge: sends payloads to a player, to every player, or to the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload more : payloads) send(player, more);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection != null) {
            player.connection.send(payload);
        } else {
            // With no connection the payload is delivered in this process through NetworkRegistry,
            // while NeoForge sends only over the player's connection.
            NetworkRegistry.sendToClient(player, payload);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToServer(more);
    }
}
