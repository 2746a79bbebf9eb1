/*
 * Refunds part of the experience a player spends on enchanting when a Pokémon with enchanting
 * skill supports them nearby, and charges that Pokémon stamina. Each server tick records every
 * online player's total experience, and an enchant event compares that snapshot with the current
 * total to find what was spent. Snapshots are dropped on logout, dimension change and server stop
 * and pruned each tick for players no longer listed, so an enchant before the first snapshot earns
 * no refund.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PsychicEnchantingHandler {
    /**
     * Total experience per player as of the last tick or the last refund.
     */
    private final Map<UUID, Integer> playerExperience = new HashMap<>();
    private final Map<UUID, CachedInsight> cachedInsights = new HashMap<>();

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        playerExperience.clear();
        cachedInsights.clear();
    }

    private void clear(UUID player) {
        playerExperience.remove(player);
        cachedInsights.remove(player);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Drops entries for players the server no longer lists before refreshing everyone online.
        playerExperience.keySet().removeIf(uuid -> event.getServer().getPlayerList().getPlayer(uuid) == null);
        cachedInsights.keySet().removeIf(uuid -> event.getServer().getPlayerList().getPlayer(uuid) == null);
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            playerExperience.put(player.getUUID(), totalExperiencePoints(player));
        }
    }

    @SubscribeEvent
    public void onEnchant(PlayerEnchantItemEvent event) {
        // Creative players spend no experience, so they are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isCreative()) {
            return;
        }

        Integer before = playerExperience.get(player.getUUID());
        if (before == null) {
            return;
        }
        int after = totalExperiencePoints(player);
        // Spent is the drop since the snapshot; a gain since then gives zero and stops here.
        int spent = Math.max(0, before - after);
        if (spent <= 0) {
            return;
        }

        double discount = enchantingDiscount(player);
        // Example: 30 spent at a 0.25 discount rounds 7.5 up to 8, and the refund never exceeds
        // what was spent.
        int refund = Math.min(spent, (int) Math.round(spent * discount));
        if (refund <= 0) {
            return;
        }

        WorkstationSupportResolver.Support support = enchantingSupport(player);
        if (support == null) {
            return;
        }

        // Stamina is charged to the supporting Pokémon, looked up by UUID in the player's party.
        PokemonStaminaAccess.consume(findPokemon(player, support.pokemonUuid()),
            FieldProgressionConfig.get().psychicPassiveStaminaPerUse);
        player.giveExperiencePoints(refund);
        // The snapshot is retaken after the refund so a second enchant before the next tick
        // measures only its own cost.
        playerExperience.put(player.getUUID(), totalExperiencePoints(player));
        player.displayClientMessage(Component.literal("Psychic Insight saved " + refund
            + " XP (" + Math.round(discount * 100.0D) + "%)."), true);
    }

    /**
     * Zero without support or skill; otherwise the scaled discount is clamped between 0 and the
     * configured maximum.
     */
    private double enchantingDiscount(ServerPlayer player) {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        long gameTime = player.level().getGameTime();
        WorkstationSupportResolver.Support support = enchantingSupport(player);
        double competence = support == null ? 0.0D : support.normalizedSkill();
        double best = competence <= 0.0D ? 0.0D : FieldSkillScaling.scale(competence,
            config.psychicEnchantingMinimumDiscount, config.psychicEnchantingMaximumDiscount,
            config.psychicEnchantingMaximumDiscount);
        best = clamp(best, 0.0D, config.psychicEnchantingMaximumDiscount);
        return best;
    }

    private WorkstationSupportResolver.Support enchantingSupport(ServerPlayer player) {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        return WorkstationSupportResolver.strongestNear(player, FieldRole.ENCHANTING,
            player.blockPosition(), config.psychicEnchantingRange, player.level().getGameTime());
    }

    private static Object findPokemon(ServerPlayer player, UUID id) {
        try {
            for (Object pokemon : CobblemonFieldAccess.tickParty(player)) {
                if (id.equals(CobblemonFieldAccess.uuid(pokemon))) {
                    return pokemon;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Converts level plus progress bar into total points with three quadratic bands: level 10
     * gives 100 + 60 = 160 and level 20 gives 1000 - 810 + 360 = 550, then the progress fraction
     * times the points needed for the next level is added.
     */
    private static int totalExperiencePoints(ServerPlayer player) {
        int level = Math.max(0, player.experienceLevel);
        int base;
        if (level <= 16) {
            base = level * level + 6 * level;
        } else if (level <= 31) {
            base = (int) Math.floor(2.5D * level * level - 40.5D * level + 360.0D);
        } else {
            base = (int) Math.floor(4.5D * level * level - 162.5D * level + 2220.0D);
        }
        return base + Math.round(player.experienceProgress * player.getXpNeededForNextLevel());
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private record CachedInsight(double discount, long expiresAt) {
    }
}
