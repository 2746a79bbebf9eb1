/*
 * Highlights hostile mobs around each player with a glow that only that player sees, when a
 * Dark-type party Pokemon can provide a sensing radius. On each scan interval, onServerTick
 * expires old highlights, asks threatProvider for the best radius, queries enemies inside it up to
 * a budget, glows each one through sendGlow with an expiry time, and then drains stamina from the
 * providing Pokemon. The highlights map and the tick counter are the shared state; logout and
 * dimension change clear one player's entries and restore the real flags, and server stop wipes
 * everything.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.ProgressionConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DarkThreatSenseHandler {
    /**
     * Bit ORed into a copy of the entity's shared-flags byte so the client draws it glowing; the
     * server-side value is left unchanged.
     */
    private static final byte GLOWING_FLAG = 0x40;

    /**
     * Player UUID to entity id to pending highlight; entries go on expiry, zero radius, logout,
     * dimension change, leaving the player list, or server stop.
     */
    private final Map<UUID, Map<Integer, Highlight>> highlights = new HashMap<>();
    private long ticks;
    /**
     * Filled by reflection on the first sendGlow call and reused afterwards; stays null while the
     * lookup fails, so each call retries it.
     */
    private EntityDataAccessor<Byte> sharedFlagsAccessor;

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayer(player);
        }
    }

    @SubscribeEvent
    public void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayer(player);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        highlights.clear();
        ticks = 0;
    }

    /**
     * Forgets the player's highlights and resends the real flags for those entities still found in
     * the player's current level, so the client stops drawing them glowing; a player with no entry
     * is a no-op.
     */
    private void clearPlayer(ServerPlayer player) {
        Map<Integer, Highlight> visible = highlights.remove(player.getUUID());
        if (visible == null) {
            return;
        }

        for (Highlight highlight : visible.values()) {
            Entity entity = player.level().getEntity(highlight.entityId);
            if (entity != null) {
                sendGlow(player, entity, false);
            }
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        // The interval is at least 1 so the modulo never divides by zero; with 20, scans run when
        // ticks reach 20, 40, 60 and so on.
        int interval = Math.max(1, config.darkThreatScanIntervalTicks);
        ticks++;
        if (ticks % interval != 0) {
            return;
        }

        // Expiry times all use the overworld clock, so players in every dimension are compared on
        // one time base.
        long now = event.getServer().overworld().getGameTime();
        // Drops the maps of players no longer in the player list, without sending them any
        // packets.
        highlights.keySet().removeIf(uuid -> event.getServer().getPlayerList().getPlayer(uuid) == null);

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            Map<Integer, Highlight> visible = highlights.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());

            // Iterates over a copy because expired entries are removed from the map inside the
            // loop.
            for (Highlight highlight : new ArrayList<>(visible.values())) {
                if (highlight.expiresAt <= now) {
                    Entity entity = player.level().getEntity(highlight.entityId);
                    if (entity != null) {
                        sendGlow(player, entity, false);
                    }
                    visible.remove(highlight.entityId);
                }
            }

            ScoredPassiveProvider provider = threatProvider(player, config);
            double radius = provider.value();
            // With no usable radius, every remaining highlight is turned off at once and the map
            // emptied; no mob scan or stamina drain happens for this player.
            if (radius <= 0.0) {
                for (Highlight highlight : new ArrayList<>(visible.values())) {
                    Entity entity = player.level().getEntity(highlight.entityId);
                    if (entity != null) {
                        sendGlow(player, entity, false);
                    }
                }
                visible.clear();
                continue;
            }

            AABB area = player.getBoundingBox().inflate(radius);
            int budget = Math.max(1, config.darkThreatEntityBudget);
            int processed = 0;
            for (Mob mob : player.level().getEntitiesOfClass(Mob.class, area,
                    candidate -> candidate instanceof Enemy && candidate.isAlive())) {
                // The post-increment means the check sees the count before this mob: with budget
                // 3, the first three mobs are highlighted and the fourth breaks out.
                if (processed++ >= budget) {
                    break;
                }
                // Lasting at least interval + 1 ticks keeps the glow past the next scan: with
                // interval 20 and duration 10, a highlight made at 100 expires at 121, so the scan
                // at 120 still finds it and refreshes it.
                long expires = now + Math.max(interval + 1, config.darkThreatHighlightDurationTicks);
                // The glow packet is sent on every scan: whenever the entity's real flags change,
                // such as when it catches fire, the server resends them and clears the glow bit.
                sendGlow(player, mob, true);
                // Putting under the same entity id replaces the old entry, which pushes its expiry
                // forward.
                visible.put(mob.getId(), new Highlight(mob.getId(), expires));
            }
            // Stamina is drawn only when at least one mob was highlighted, for interval + 1 ticks
            // so the drain overlaps the next scan.
            if (processed > 0) {
                PassiveStaminaDrain.activatePokemon(player, provider.pokemonUuid(), interval + 1L,
                        config.darkPassiveStaminaPerSecond);
            }
        }
    }

    /**
     * Keeps the best radius among Dark-type party members active for this trainer. Quality is
     * (actionPower - 0.8) / 2 clamped to 0..1, plus 0.15 if shiny; condition runs from 0.75 at
     * empty stamina to 1.0 at full. With minimum 4 and maximum 16: power 1.8 gives 0.5, shiny
     * makes it 0.65, stamina ratio 0.6 gives 0.9, so the radius is 4 + 12 * 0.65 * 0.9 = 11.02.
     */
    private ScoredPassiveProvider threatProvider(ServerPlayer player, FieldProgressionConfig config) {
        ScoredPassiveProvider best = ScoredPassiveProvider.NONE;

        try {
            for (Object pokemon : CobblemonFieldAccess.tickParty(player)) {
                if (PassiveEligibility.activeForTrainer(pokemon, player)
                        && CobblemonFieldAccess.types(pokemon).contains("dark")) {
                    double quality = clamp((ProgressionConfig.get().actionPower(pokemon) - 0.8) / 2.0, 0.0, 1.0);
                    if (CobblemonFieldAccess.shiny(pokemon)) {
                        quality = Math.min(1.0, quality + 0.15);
                    }
                    double condition = 0.75 + 0.25 * PokemonStaminaAccess.ratio(pokemon);
                    best = best.consider(CobblemonFieldAccess.uuid(pokemon),
                            config.darkThreatMinimumRadius
                                    + (config.darkThreatMaximumRadius - config.darkThreatMinimumRadius) * quality
                                    * condition);
                }
            }
        } catch (Throwable ignored) {
            // Any failure while reading the party keeps the best provider found so far.
        }

        return best.capped(config.darkThreatMaximumRadius);
    }

    // Sends the entity's flags to this player only, with the glowing bit set or restored.
    private void sendGlow(ServerPlayer player, Entity entity, boolean glowing) {
        try {
            // The accessor is a static field of Entity, so it is read with a null receiver.
            EntityDataAccessor<Byte> accessor = sharedFlagsAccessor;
            if (accessor == null) {
                Field field = Entity.class.getDeclaredField("DATA_SHARED_FLAGS_ID");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                EntityDataAccessor<Byte> value = (EntityDataAccessor<Byte>) field.get(null);
                accessor = value;
                sharedFlagsAccessor = value;
            }

            // Reads the server's current flags, so turning the glow off resends the true byte.
            byte actual = entity.getEntityData().get(accessor);
            byte displayed = glowing ? (byte) (actual | GLOWING_FLAG) : actual;
            // Sent on this player's connection only, so other players and the server-side entity
            // data stay unchanged.
            player.connection.send(new ClientboundSetEntityDataPacket(
                    entity.getId(),
                    List.of(SynchedEntityData.DataValue.create(accessor, displayed))));
        } catch (Throwable error) {
            // A failure is logged and the packet skipped; the scan loop goes on.
            System.err.println("[Cobblemon Field Survival] Could not send owner-only threat glow: " + error);
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Entity id and the overworld game time at or after which the glow is removed.
     */
    private record Highlight(int entityId, long expiresAt) {
    }
}
