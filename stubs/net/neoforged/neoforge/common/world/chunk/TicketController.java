// Stand-in for NeoForge: forces chunks to stay loaded, keeping the tickets per level and owner.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Tickets live only in memory and the ticking flag changes nothing here, whereas NeoForge keeps
 * ticking and non-ticking tickets apart and saves them with the level.
 */
public final class TicketController {
    private static final List<TicketController> REGISTERED = new ArrayList<>();

    private final ResourceLocation id;
    private final Map<ServerLevel, Map<UUID, Set<Ticket>>> tickets = new HashMap<>();

    public TicketController(ResourceLocation id) {
        this.id = id;
    }

    static void register(TicketController controller) {
        if (!REGISTERED.contains(controller)) REGISTERED.add(controller);
    }

    // Adds or removes one owner's ticket; the level keeps the chunk loaded while any ticket of any controller holds it.
    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!REGISTERED.contains(this)) throw new IllegalStateException("Ticket controller " + id + " was not registered");
        Map<UUID, Set<Ticket>> byOwner = tickets.computeIfAbsent(level, ignored -> new HashMap<>());
        Ticket ticket = new Ticket(chunkX, chunkZ, ticking);
        if (add) {
            if (!byOwner.computeIfAbsent(owner, ignored -> new LinkedHashSet<>()).add(ticket)) return false;
            level.setChunkForced(chunkX, chunkZ, true);
            return true;
        }
        Set<Ticket> owned = byOwner.get(owner);
        if (owned == null || !owned.remove(ticket)) return false;
        if (owned.isEmpty()) byOwner.remove(owner);
        if (!isForcedByAny(level, chunkX, chunkZ)) level.setChunkForced(chunkX, chunkZ, false);
        return true;
    }

    public boolean isChunkForced(ServerLevel level, int chunkX, int chunkZ) {
        for (Set<Ticket> owned : tickets.getOrDefault(level, Map.of()).values()) {
            for (Ticket ticket : owned) {
                if (ticket.x == chunkX && ticket.z == chunkZ) return true;
            }
        }
        return false;
    }

    public static boolean isForcedByAny(ServerLevel level, int chunkX, int chunkZ) {
        for (TicketController controller : REGISTERED) {
            if (controller.isChunkForced(level, chunkX, chunkZ)) return true;
        }
        return false;
    }

    private record Ticket(int x, int z, boolean ticking) {}
}
