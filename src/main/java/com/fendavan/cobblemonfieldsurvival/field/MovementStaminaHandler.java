/*
 * Charges stamina to party Pokémon in proportion to how far their entities move. Every
 * movementSampleTicks server ticks it records the position of each unfainted party Pokémon that
 * has an entity, keyed by UUID. It compares that position with the previous sample and consumes
 * distance times the per-block cost, raised by the hungry multiplier when fullness is below the
 * threshold. Samples are dropped for Pokémon not seen in a pass, or whose owner logs out or
 * changes dimension, so the next sighting sets a new baseline instead of billing the jump.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Optional movement pacing. Exact position history is kept only by the authoritative server. */
public final class MovementStaminaHandler {
    /**
     * A present entry means the next sample for that Pokémon can be billed against it.
     */
    private final Map<UUID, Position> previousPositions = new HashMap<>();
    /**
     * Counts post-ticks since start or the last stop; it only sets the sampling interval.
     */
    private long ticks;

    @SubscribeEvent
    public void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Dropping samples on a dimension change keeps a coordinate difference across dimensions
        // from being billed as movement.
        removeParty(event.getEntity() instanceof ServerPlayer player ? player : null);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        removeParty(event.getEntity() instanceof ServerPlayer player ? player : null);
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        previousPositions.clear();
        ticks = 0L;
    }

    /**
     * Failures while reading the party are swallowed; entries left behind are cleared by the next
     * sample's unseen sweep.
     */
    private void removeParty(ServerPlayer player) {
        if (player == null) return;
        try {
            for (Object pokemon : CobblemonFieldAccess.playerParty(player)) {
                previousPositions.remove(CobblemonFieldAccess.uuid(pokemon));
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        ticks++;
        FieldProgressionConfig cfg = FieldProgressionConfig.get();
        // The interval is at least 1 tick; with 20, sampling happens on ticks 20, 40, 60 and so
        // on.
        int interval = Math.max(1, cfg.movementSampleTicks);
        if (ticks % interval != 0L) return;
        long perfStarted = PerformanceMonitor.start();
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            try {
                for (Object pokemon : CobblemonFieldAccess.tickParty(player)) {
                    if (pokemon == null || CobblemonFieldAccess.fainted(pokemon)) continue;
                    Object entity = CobblemonFieldAccess.entity(pokemon);
                    if (entity == null) continue;
                    UUID uuid = CobblemonFieldAccess.uuid(pokemon);
                    seen.add(uuid);
                    Position now = new Position(
                            CobblemonFieldAccess.x(entity),
                            CobblemonFieldAccess.y(entity),
                            CobblemonFieldAccess.z(entity));
                    // The new position is stored before any check, so skipped moves still reset
                    // the baseline.
                    Position then = previousPositions.put(uuid, now);
                    if (then == null) continue;
                    double distance = then.distance(now);
                    // Moves under 0.1 blocks count as jitter, and moves over the cutoff count as
                    // teleports. Example: 3 blocks at 0.5 per block with hungry multiplier 1.5
                    // costs 2.25.
                    if (distance < .1D || distance > cfg.movementTeleportCutoff) continue;
                    double ratio = fullnessRatio(pokemon);
                    double multiplier = ratio < cfg.hungryThreshold ? cfg.hungryStaminaMultiplier : 1D;
                    PokemonStaminaAccess.consume(pokemon, distance * cfg.movementStaminaPerBlock * multiplier);
                }
            } catch (Throwable error) {
                // Errors are caught per player, so one failing party does not stop sampling for
                // the rest.
                System.err.println("[Cobblemon Field Survival] Movement stamina sampling failed for "
                        + player.getGameProfile().getName() + ": " + error);
            }
        }
        // Forgets Pokémon absent this pass (recalled, fainted, or owner offline), so their return
        // starts from a new baseline.
        previousPositions.keySet().removeIf(id -> !seen.contains(id));
        PerformanceMonitor.warnIfSlow("movement-stamina", perfStarted);
    }

    /**
     * If fullness cannot be read, it counts as full, so no hungry multiplier applies.
     */
    private static double fullnessRatio(Object pokemon) {
        try {
            return FieldHungerAccess.serverRatio(pokemon);
        } catch (Throwable ignored) {
            return 1D;
        }
    }

    private record Position(double x, double y, double z) {
        double distance(Position other) {
            double dx = other.x - x;
            double dy = other.y - y;
            double dz = other.z - z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }
}
