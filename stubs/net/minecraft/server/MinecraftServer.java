// Stand-in for Minecraft: the server: levels by dimension, players, commands, advancements and the tick loop.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private int tickCount;
    private boolean pvp = true;
    private boolean running;

    public MinecraftServer() {
        BuiltInRegistries.bootstrap();
        this.registryAccess = new RegistryAccess();
        this.reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess);
        this.playerList = new PlayerList(this);
        net.neoforged.neoforge.server.ServerLifecycleHooks.handleServerAboutToStart(this);
        running = true;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    public ServerLevel overworld() {
        ServerLevel level = levels.get(Level.OVERWORLD);
        return level != null || levels.isEmpty() ? level : levels.values().iterator().next();
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public int getTickCount() { return tickCount; }
    /**
     * PvP is always allowed in this stub, since nothing changes the field, while Minecraft takes
     * it from the server settings.
     */
    public boolean isPvpAllowed() { return pvp; }
    public void halt() {
        if (!running) return;
        net.neoforged.neoforge.server.ServerLifecycleHooks.handleServerStopping(this);
        running = false;
        net.neoforged.neoforge.server.ServerLifecycleHooks.handleServerStopped(this);
    }

    // Queued work runs at the start of the next server tick, as on the real server thread.
    public void execute(Runnable task) {
        // A task is always queued here, even when called during a tick, while Minecraft runs it at
        // once when the call comes from the server thread.
        pendingTasks.add(task);
    }

    public void runPendingTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    // One server tick: queued tasks, ServerTickEvent.Pre, every level's tick (level tick events and entities), ServerTickEvent.Post.
    public void tickServer() {
        runPendingTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : getAllLevels()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    // Runs a command line as the player, with the permission level from the operator list.
    public int runCommand(ServerPlayer player, String command) {
        return commands.performPrefixedCommand(CommandSourceStack.forPlayer(player), command);
    }

    public List<ServerPlayer> players() { return playerList.getPlayers(); }
}
