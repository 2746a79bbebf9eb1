// Stand-in for Minecraft: the online players and the operator list.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.CommonHooks;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private int opPermissionLevel = 4;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    // Joins a player the way the real server does: into their level, then CommonHooks adds them here and posts PlayerLoggedInEvent.
    public void placeNewPlayer(ServerPlayer player) {
        player.serverLevel().addFreshEntity(player);
        CommonHooks.onPlayerLogin(server, player);
    }

    // Leaves: CommonHooks posts PlayerLoggedOutEvent and removes them here, then the player leaves their level.
    public void remove(ServerPlayer player) {
        CommonHooks.onPlayerLogout(server, player);
        player.discard();
    }

    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        player.setPermissionLevel(getPermissionLevel(player));
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public void op(GameProfile profile) {
        // Every op gets the one shared opPermissionLevel and nothing is saved, whereas vanilla
        // keeps a level on each op entry and writes the list to ops.json.
        ops.add(profile.getId());
        refresh(profile);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
        refresh(profile);
    }

    private void refresh(GameProfile profile) {
        ServerPlayer online = getPlayer(profile.getId());
        if (online != null) online.setPermissionLevel(getPermissionLevel(online));
    }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }
    public void setOpPermissionLevel(int level) { this.opPermissionLevel = level; }

    public int getPermissionLevel(ServerPlayer player) {
        return isOp(player.getGameProfile()) ? opPermissionLevel : 0;
    }
}
