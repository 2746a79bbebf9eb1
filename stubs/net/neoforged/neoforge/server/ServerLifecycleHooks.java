// Stand-in for NeoForge: keeps the running server and posts the server lifecycle events.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return currentServer; }

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    public static void handleServerStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    // After stopping, each level unloads (LevelEvent.Unload) and the server is no longer current.
    public static void handleServerStopped(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) CommonHooks.onLevelUnload(level);
        if (currentServer == server) currentServer = null;
    }
}
