/*
 * Force-loads one chunk per worker job through a NeoForge ticket controller, remembering each
 * job's lease of level, owner and chunk. Each new lease is counted against per-player caps built
 * from WorkerConfig when the class loads, and the count is returned when the lease ends. acquire
 * takes or moves a lease, while release, player logout and server stop unforce chunks.
 * registerController passes the controller to the registration event.
 */
package com.fendavan.cobblemonfieldsurvival.worker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class WorkerChunkTicketService {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "active_rock_workers");
    private static final TicketController CONTROLLER = new TicketController(ID);
    private static final WorkerConfig CONFIG = WorkerConfig.load();
    private static final WorkerTicketLimits LIMITS = new WorkerTicketLimits(CONFIG.maximumJobsPerPlayer(), CONFIG.maximumChunksPerPlayer(), CONFIG.maximumChunksPerJob());
    private static final Map<UUID, Lease> LEASES = new HashMap<>();

    public static void registerController(RegisterTicketControllersEvent event) {
        event.register(CONTROLLER);
    }

    public static synchronized boolean acquire(ServerLevel level, UUID player, UUID job, ChunkPos chunk) {
        Lease old = LEASES.get(job);
        // Asking again for the chunk the job already holds succeeds without touching tickets or
        // counts.
        if (old != null && old.level == level && old.chunk.equals(chunk)) return true;
        // Same owner moving the job: the new chunk is forced before the old one is unforced, so
        // the job keeps a loaded chunk throughout and its single count is reused without
        // rechecking limits.
        if (old != null && old.player.equals(player)) {
            if (!CONTROLLER.forceChunk(level, job, chunk.x, chunk.z, true, true)) return false;
            LEASES.put(job, new Lease(level, player, chunk));
            CONTROLLER.forceChunk(old.level, job, old.chunk.x, old.chunk.z, false, true);
            return true;
        }
        // New job or new owner: the count is taken first and given back if forcing fails, so a
        // failed attempt leaves no count behind.
        if (!LIMITS.acquire(player, job)) return false;
        if (!CONTROLLER.forceChunk(level, job, chunk.x, chunk.z, true, true)) {
            LIMITS.release(player, job);
            return false;
        }
        LEASES.put(job, new Lease(level, player, chunk));
        // A lease taken over from another owner frees the old chunk and that owner's count only
        // after the new lease is stored.
        if (old != null) releaseLease(job, old);
        return true;
    }

    public static synchronized void release(UUID job) {
        Lease lease = LEASES.remove(job);
        if (lease != null) releaseLease(job, lease);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID player = event.getEntity().getUUID();
        // Each of the player's leases is unforced and counted down as it is removed, then
        // releasePlayer drops anything left for that player.
        LEASES.entrySet().removeIf(entry -> {
            if (!entry.getValue().player.equals(player)) return false;
            releaseLease(entry.getKey(), entry.getValue());
            return true;
        });
        LIMITS.releasePlayer(player);
    }

    @SubscribeEvent
    public void onStopping(ServerStoppingEvent event) {
        // Every lease is unforced before both the leases and the counts are wiped.
        for (Map.Entry<UUID, Lease> entry : Map.copyOf(LEASES).entrySet()) releaseLease(entry.getKey(), entry.getValue());
        LEASES.clear();
        LIMITS.clear();
    }

    private static void releaseLease(UUID job, Lease lease) {
        CONTROLLER.forceChunk(lease.level, job, lease.chunk.x, lease.chunk.z, false, true);
        LIMITS.release(lease.player, job);
    }

    private record Lease(ServerLevel level, UUID player, ChunkPos chunk) {}
}
