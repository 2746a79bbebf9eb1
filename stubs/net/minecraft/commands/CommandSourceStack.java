// Stand-in for Minecraft: who runs a command (a player or the server console), with its permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final int permissionLevel;
    private final String textName;
    // Replies to a source without a player (the console) are kept here.
    private final List<Component> consoleMessages = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, int permissionLevel, String textName) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public static CommandSourceStack forPlayer(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        int level = server.getPlayerList().getPermissionLevel(player);
        return new CommandSourceStack(server, player.serverLevel(), player, player.position(), level, player.getGameProfile().getName());
    }

    public MinecraftServer getServer() { return server; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        // Minecraft throws its translatable not-a-player error instead of this fixed text.
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    // The reply goes to the source; with allowLogging, other operators see it too.
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        reply(text);
        // Game rules and a silent flag are not checked here, while Minecraft's notice to operators
        // depends on the sendCommandFeedback and logAdminCommands rules.
        if (allowLogging && server != null) {
            Component note = Component.literal("[" + textName + ": " + text.getString() + "]").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != entity && server.getPlayerList().isOp(other.getGameProfile())) other.sendSystemMessage(note);
            }
        }
    }

    public void sendFailure(Component message) {
        reply(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        reply(message);
    }

    private void reply(Component text) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(text);
        } else {
            // Console replies are stored in the list here, while Minecraft's server logs them.
            consoleMessages.add(text);
        }
    }
}
