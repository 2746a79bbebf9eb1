// Stand-in for Minecraft client: the connection of the client to the integrated server, as one server player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;
    private final List<String> sentCommands = new ArrayList<>();

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** Runs the command (without slash) through the server's dispatcher as this connection's player; failures reach the player. */
    public void sendCommand(String command) {
        sentCommands.add(command);
        serverPlayer.getServer().runCommand(serverPlayer, command);
    }

    public List<String> sentCommands() {
        return List.copyOf(sentCommands);
    }
}
