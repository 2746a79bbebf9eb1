/*
 * Gives anvil repairs a bonus when a SMITHING-role supporter is near the player. The supporter
 * loses stamina, the anvil break chance is zeroed, and non-creative players get back part of the
 * experience spent. The repair event only records a pending use holding the player's total XP from
 * the last tick-end snapshot. At the end of the next server tick, the drop in total XP is measured
 * and the discounted share is refunded. Snapshots are retaken for every online player after each
 * settlement, and per-player entries are dropped on logout, dimension change, server stop, or when
 * the player is no longer online.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Debits the active Steel provider for anvil work and refunds only XP charged during that use. */
public final class SteelAnvilHandler {
    /**
     * Total XP per online player, refreshed at the end of every server tick; it serves as the
     * "before" value for a repair.
     */
    private final Map<UUID, Integer> experienceSnapshots = new HashMap<>();
    /**
     * Holds at most one pending repair per player. A second repair before settlement replaces the
     * entry, but it reads the same snapshot, so the refund still covers the whole XP drop since
     * that snapshot at the newer discount.
     */
    private final Map<UUID, PendingAnvilUse> pendingUses = new HashMap<>();
    private final Map<UUID, CachedSupport> supportCache = new HashMap<>();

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
        experienceSnapshots.clear();
        pendingUses.clear();
        supportCache.clear();
    }

    /**
     * Without a snapshot, a repair before the next tick end falls back to the total read when the
     * repair event fires.
     */
    private void clear(UUID player) {
        experienceSnapshots.remove(player);
        pendingUses.remove(player);
        supportCache.remove(player);
    }

    @SubscribeEvent
    public void onAnvilRepair(AnvilRepairEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        double discount = smithingDiscount(player);
        // The discount is zero when no supporter is in range or its normalised skill is not
        // positive.
        if (discount <= 0.0) {
            return; // no provider -> full vanilla cost and wear, untouched
        }
        WorkstationSupportResolver.Support support = smithingSupport(player);
        if (support == null) {
            return;
        }
        // The supporter is matched by UUID in the player's party. If it is not found, consume
        // receives null.
        PokemonStaminaAccess.consume(findPokemon(player, support.pokemonUuid()),
                FieldProgressionConfig.get().steelPassiveStaminaPerUse);
        // Break chance is zeroed for every supported repair, creative or not; only non-creative
        // players queue an XP refund.
        event.setBreakChance(0.0F);
        if (!player.isCreative()) {
            // Falls back to the current total when no snapshot exists for this player.
            int before = experienceSnapshots.getOrDefault(player.getUUID(),
                    totalExperiencePoints(player));
            pendingUses.put(player.getUUID(), new PendingAnvilUse(before, discount));
        } else {
            player.displayClientMessage(Component.literal("Steel Support protected the anvil."), true);
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Iterates over a copy because entries are removed from pendingUses inside the loop.
        for (Map.Entry<UUID, PendingAnvilUse> entry : new HashMap<>(pendingUses).entrySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                pendingUses.remove(entry.getKey());
                continue;
            }
            PendingAnvilUse pending = entry.getValue();
            int after = totalExperiencePoints(player);
            // Worked example: before 100 and after 70 give spent 30; a discount of 0.25 gives
            // round(7.5) = 8 XP refunded. An XP gain clamps spent to 0, and min keeps the refund
            // at or below spent.
            int spent = Math.max(0, pending.experienceBefore - after);
            int refund = Math.min(spent, (int) Math.round(spent * pending.discount));
            if (refund > 0) {
                player.giveExperiencePoints(refund);
            }
            player.displayClientMessage(Component.literal(refund > 0
                    ? "Steel Support protected the anvil and saved " + refund + " XP ("
                    + Math.round(pending.discount * 100.0) + "%)."
                    : "Steel Support protected the anvil."), true);
            pendingUses.remove(entry.getKey());
        }
        experienceSnapshots.keySet().removeIf(uuid ->
                event.getServer().getPlayerList().getPlayer(uuid) == null);
        supportCache.keySet().removeIf(uuid ->
                event.getServer().getPlayerList().getPlayer(uuid) == null);
        // Snapshots are taken after settlement, so totals that already include a refund become the
        // next baseline.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            experienceSnapshots.put(player.getUUID(), totalExperiencePoints(player));
        }
    }

    private double smithingDiscount(ServerPlayer player) {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        player.level().getGameTime();
        WorkstationSupportResolver.Support support = smithingSupport(player);
        double competence = support == null ? 0.0 : support.normalizedSkill();
        // Positive skill is mapped through FieldSkillScaling between the configured minimum and
        // maximum discounts. The clamp then keeps the result within [0, steelAnvilMaximumDiscount]
        // whatever scale returns.
        double best = competence <= 0.0 ? 0.0
                : FieldSkillScaling.scale(competence, config.steelAnvilMinimumDiscount,
                        config.steelAnvilMaximumDiscount, config.steelAnvilMaximumDiscount);
        best = clamp(best, 0.0, config.steelAnvilMaximumDiscount);
        return best;
    }

    private WorkstationSupportResolver.Support smithingSupport(ServerPlayer player) {
        FieldProgressionConfig config = FieldProgressionConfig.get();
        // Chooses the strongest SMITHING supporter within steelAnvilRange of the player's block
        // position at the current game time.
        return WorkstationSupportResolver.strongestNear(player, FieldRole.SMITHING,
                player.blockPosition(), config.steelAnvilRange, player.level().getGameTime());
    }

    /**
     * Returns the party member whose UUID matches, or null when none matches or any party access
     * throws.
     */
    private static Object findPokemon(ServerPlayer player, UUID id) {
        try {
            for (Object p : CobblemonFieldAccess.tickParty(player)) {
                if (id.equals(CobblemonFieldAccess.uuid(p))) {
                    return p;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Cumulative points for the player's level on the vanilla experience curve,
     * plus the current level's fractional progress. */
    private static int totalExperiencePoints(ServerPlayer player) {
        // Closed-form cumulative XP by level band. Level 10 gives 100 + 60 = 160, level 20 gives
        // 1000 - 810 + 360 = 550, and level 35 gives 5512.5 - 5687.5 + 2220 = 2045.
        int level = Math.max(0, player.experienceLevel);
        int base = level <= 16
                ? level * level + 6 * level
                : level <= 31
                ? (int) Math.floor(2.5 * level * level - 40.5 * level + 360.0)
                : (int) Math.floor(4.5 * level * level - 162.5 * level + 2220.0);
        // Progress within the level is the fraction times the points needed for the next level,
        // rounded to whole points.
        return base + Math.round(player.experienceProgress * player.getXpNeededForNextLevel());
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The discount is captured at repair time, so settlement uses that rate even if the supporter
     * has since moved away.
     */
    private record PendingAnvilUse(int experienceBefore, double discount) {
    }

    private record CachedSupport(double discount, long expiresAt) {
    }
}
