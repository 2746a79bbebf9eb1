/*
 * A server-side event listener that drains field hunger for every online player's party about once
 * per second of game time. For each Pokémon it classifies the activity, asks FieldHungerRules for
 * the drain, and stores both the new value and the fractional remainder in the Pokémon's NBT data.
 * It sends a FieldHungerPayload to the owning player only when the value differs from the last one
 * sent. Hungry Pokémon that are out in the world get throttled look, particle, sound and message
 * feedback. The instance keeps the next run time and the last-sent map; logout and server stop
 * clear them.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.StandaloneActionEngine;
import com.fendavan.cobblemonfieldsurvival.SurvivalActionBridge;
import com.fendavan.cobblemonfieldsurvival.network.FieldHungerPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FieldHungerService {
    /**
     * NBT key for the fractional drain carried between runs.
     */
    private static final String ACCUMULATOR = "cobblemonfieldsurvival_field_hunger_points_v2";
    /**
     * NBT key for the game time of the last hungry feedback, so the throttle is per Pokémon and
     * persists.
     */
    private static final String LAST_FEEDBACK = "cobblemonfieldsurvival_last_hungry_feedback";
    private long nextTick;
    /**
     * The last value sent per player and Pokémon pair, used to skip sends that change nothing.
     */
    private final Map<SyncKey, Integer> lastSent = new HashMap<>();

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        if (now < nextTick) return;
        // Runs every 20 game ticks, one second at the normal tick rate, which matches the 60
        // intervals per minute passed to drain.
        nextTick = now + 20L;

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // A failure aborts the rest of this player's party for this run only; other players
            // still tick.
            try {
                for (Object pokemon : CobblemonFieldAccess.tickParty(player)) {
                    CompoundTag tag = (CompoundTag) CobblemonFieldAccess.persistentData(pokemon);
                    Object entityObject = CobblemonFieldAccess.entity(pokemon);
                    UUID dataUuid = CobblemonFieldAccess.uuid(pokemon);
                    UUID entityUuid = entityObject instanceof Entity entity ? entity.getUUID() : null;
                    FieldProgressionConfig cfg = FieldProgressionConfig.get();
                    // Counting as a field action requires a live entity, even if the bridge
                    // reports the action for the data UUID.
                    boolean action = entityUuid != null && (StandaloneActionEngine.INSTANCE.isFieldActionActive(entityUuid)
                            || SurvivalActionBridge.isFieldActionActive(dataUuid));
                    boolean passive = PassiveStaminaDrain.isActive(dataUuid);

                    FieldHungerRules.Activity activity = FieldHungerRules.activity(entityObject != null, passive, action);
                    double rate = FieldHungerRules.ratePerMinute(activity, cfg.fieldHungerNotFieldedPerMinute,
                            cfg.fieldHungerFieldedPerMinute, cfg.fieldHungerPassivePerMinute, cfg.fieldHungerActionPerMinute);
                    int previous = FieldHungerAccess.current(pokemon);
                    FieldHungerRules.DrainStep drain = FieldHungerRules.drain(previous,
                            tag.getDouble(ACCUMULATOR), rate, 60.0D);
                    tag.putDouble(ACCUMULATOR, drain.remainder());
                    // The Pokémon is written only when a whole point is lost; otherwise the value
                    // read above is reused.
                    int value = drain.loss() > 0 ? FieldHungerAccess.set(pokemon, drain.value()) : previous;

                    SyncKey syncKey = new SyncKey(player.getUUID(), dataUuid);
                    // put returns the previous value, so this sends on the first run for a pair
                    // and whenever the value changed.
                    if (!Integer.valueOf(value).equals(lastSent.put(syncKey, value))) {
                        PacketDistributor.sendToPlayer(player, new FieldHungerPayload(dataUuid.toString(), value));
                    }

                    if (entityObject instanceof Entity entity
                            && FieldHungerRules.isHungry(value, cfg.hungryThreshold)
                            && now - lastFeedback(tag) >= cfg.hungryFeedbackIntervalTicks) {
                        hungryFeedback(player, entity);
                        tag.putLong(LAST_FEEDBACK, now);
                    }
                }
            } catch (Throwable error) {
                System.err.println("[Cobblemon Field Survival] Field Hunger tick failed: " + error);
            }
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID player = event.getEntity().getUUID();
        // Drops this player's entries so their next login sends every value again.
        lastSent.keySet().removeIf(key -> key.player.equals(player));
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) { lastSent.clear(); nextTick = 0L; }

    private static long lastFeedback(CompoundTag tag) { return tag.getLong(LAST_FEEDBACK); }

    /**
     * Makes a mob look at the player, shows apple particles above its head, and calls a public
     * no-argument cry method on the entity through reflection. If that method is missing or fails,
     * a quiet eating sound plays instead. The message is sent even when the level is not a
     * ServerLevel.
     */
    private static void hungryFeedback(ServerPlayer player, Entity entity) {
        if (entity instanceof Mob mob) mob.getLookControl().setLookAt(player, 30.0F, 30.0F);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.APPLE)),
                    entity.getX(), entity.getY() + entity.getBbHeight() + 0.25D, entity.getZ(), 3, 0.18D, 0.12D, 0.18D, 0.01D);
            try { entity.getClass().getMethod("cry").invoke(entity); }
            catch (Throwable ignored) {
                level.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 0.45F, 0.75F);
            }
        }
        player.displayClientMessage(Component.literal(entity.getName().getString() + " is hungry. Its Field performance is reduced."), true);
    }

    private record SyncKey(UUID player, UUID pokemon) {}
}
