// Stand-in for Minecraft: a player's server-side connection; keeps what was sent and hands payloads to the client side.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final List<Packet<?>> sentPackets = new ArrayList<>();
    public final List<CustomPacketPayload> sentPayloads = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) { sentPackets.add(packet); }

    public void send(CustomPacketPayload payload) {
        sentPayloads.add(payload);
        NetworkRegistry.sendToClient(player, payload);
    }
}
