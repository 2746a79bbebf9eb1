// Stand-in for Minecraft: a player on the server, with its connection, permission level and advancements.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        // The player starts on the highest motion-blocking block at x 0, z 0, not at the level's
        // shared spawn as in vanilla.
        super(level, new BlockPos(0, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0), 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.advancements = new PlayerAdvancements();
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public MinecraftServer getServer() { return server; }

    public PlayerAdvancements getAdvancements() { return advancements; }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    @Override
    public boolean canHarmPlayer(Player other) { return other != this && server.isPvpAllowed(); }

    // Moves the player, switching levels when the target level is another one.
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = target != level() ? serverLevel() : null;
        if (from != null) {
            from.removeEntity(this);
            target.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
        resetFallDistance();
        if (from != null) net.neoforged.neoforge.common.CommonHooks.onPlayerChangedDimension(this, from.dimension(), target.dimension());
    }
}
