/*
 * Applies a player's fishing support, a value read from the field-efficiency cache and clamped to
 * 0–1. Both methods are event subscribers on one instance, and the tick counter lives on that
 * instance. Every third server tick, each player with a live hook has a chance of losing one tick
 * of progress toward a bite, and that chance falls as support rises. When a catch lands, low
 * support may strip treasure items from the drops. Supplemental loot rolls are then added
 * according to the support.
 */
package com.fendavan.cobblemonfieldsurvival.field;

import com.fendavan.cobblemonfieldsurvival.StandaloneFishingLootTable;
import com.fendavan.cobblemonfieldsurvival.action.CollectionJobService;
import com.fendavan.cobblemonfieldsurvival.mixin.FishingHookTimerAccess;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Applies the player's fishing field bonus to hook timers and catches. */
public final class PlayerFishingSupportHandler {
    private static final Set<String> TREASURE = Set.of(
            "bow", "enchanted_book", "fishing_rod", "name_tag",
            "nautilus_shell", "saddle"
    );

    private long ticks;

    @SubscribeEvent
    public void onTick(ServerTickEvent.Post event) {
        // The counter increments on every tick, but the players are only checked on every third
        // tick.
        if (++ticks % 3L != 0L) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            FishingHook hook = player.fishing;
            if (hook == null || hook.isRemoved()) continue;
            double support = support(player);
            // Example: support 0.25 skips the delay about a quarter of the time, so roughly 75% of
            // checks add a tick; support 1.0 never delays.
            if (player.getRandom().nextDouble() < support) continue;
            FishingHookTimerAccess access = (FishingHookTimerAccess) hook;
            // One tick is added back to whichever countdown is running, with the lure wait taking
            // precedence over the hook wait.
            if (access.cfs$getTimeUntilLured() > 0) {
                access.cfs$setTimeUntilLured(access.cfs$getTimeUntilLured() + 1);
            } else if (access.cfs$getTimeUntilHooked() > 0) {
                access.cfs$setTimeUntilHooked(access.cfs$getTimeUntilHooked() + 1);
            }
        }
    }

    @SubscribeEvent
    public void onFished(ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        double support = support(player);
        // Example: support 0 gives a 1/3 chance, support 0.4 gives 0.2, and support 1.0 never
        // strips treasure.
        double removalChance = (1.0D - support) / 3.0D;
        if (player.getRandom().nextDouble() < removalChance) {
            // Every drop whose item path appears in TREASURE is removed, not just the first one.
            event.getDrops().removeIf(PlayerFishingSupportHandler::isTreasure);
        }
        int bonusRolls = CollectionJobService.bonusRolls(support, 3, 1.0D);
        event.getDrops().addAll(StandaloneFishingLootTable.rollPlayerSupplemental(
                bonusRolls, support * 1.5D, player.serverLevel(), player));
    }

    private static double support(ServerPlayer player) {
        return Math.max(0.0D, Math.min(1.0D, FieldEfficiencyCache.get(player, FieldRole.FISHING).pokemonBonus()));
    }

    private static boolean isTreasure(ItemStack stack) {
        // Only the path of the registry key is compared, so an item from any namespace with a
        // matching path counts as treasure.
        String path = stack.getItemHolder().getKey().location().getPath();
        return TREASURE.contains(path);
    }
}
