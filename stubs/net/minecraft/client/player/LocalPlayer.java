// Stand-in for Minecraft client: the client's own player, mirroring the integrated server's player of the same UUID.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer, ClientPacketListener connection) {
        super(serverPlayer.level(), serverPlayer.blockPosition(), serverPlayer.getYRot(), serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        this.connection = connection;
        syncFromServer();
    }

    /** Copies level, position, rotation and motion from the server player (what the server would send each tick). */
    public void syncFromServer() {
        setLevel(serverPlayer.level());
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        setYRot(serverPlayer.getYRot());
        setXRot(serverPlayer.getXRot());
        setYHeadRot(serverPlayer.getYHeadRot());
        setDeltaMovement(serverPlayer.getDeltaMovement());
        setOnGround(serverPlayer.onGround());
        setShiftKeyDown(serverPlayer.isShiftKeyDown());
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }
}
