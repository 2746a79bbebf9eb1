/*
 * Food processing on top of the spoilage integration: freezing and cleansing single stacks, tuning
 * numbers for cleanse strength, processing time and stamina, and a whole-inventory cleanse.
 * `cleanseInventory` gathers non-rotten, still-fresh spoilable stacks from the player inventory
 * and an open backpack session. It groups them by item id and gives every stack in a group the
 * same freshness. Finally it merges partial stacks in both places and syncs the menu. One game
 * time is read per call and reused for every freshness read and write.
 */
package com.fendavan.cobblemonfieldsurvival.food;

import com.fendavan.cobblemonfieldsurvival.action.ActionCostRules;
import com.fendavan.cobblemonfieldsurvival.integration.FoodSpoilIntegration;
import com.fendavan.cobblemonfieldsurvival.integration.TravelersBackpackIntegration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class FoodProcessingService {
    private FoodProcessingService() {}

    public static boolean spoilageAvailable() {
        return FoodSpoilIntegration.available();
    }

    public static boolean isFreezable(ItemStack stack) {
        return stack != null && !stack.isEmpty() && FoodSpoilIntegration.isFreezable(stack);
    }

    /**
     * The level's current game time is passed as the moment the snapshot is taken.
     */
    public static boolean freeze(ItemStack stack, Level level) {
        return isFreezable(stack) && level != null && FoodSpoilIntegration.freezeSnapshot(stack, level,
                level.getGameTime());
    }

    /**
     * A stack qualifies only while it is spoiled but not yet rotten at the current game time.
     */
    public static boolean isCleanseable(ItemStack stack, Level level) {
        return stack != null && !stack.isEmpty() && level != null && FoodSpoilIntegration.isSpoiled(stack)
                && !FoodSpoilIntegration.isRotten(stack, level, level.getGameTime());
    }

    /**
     * A negative return from `restoreFreshness` is treated as failure, and zero or more as
     * success.
     */
    public static boolean cleanse(ItemStack stack, Level level, double freshnessPercent) {
        return isCleanseable(stack, level) && FoodSpoilIntegration.restoreFreshness(stack, level,
                level.getGameTime(), (float) freshnessPercent) >= 0.0F;
    }

    public static double cleanseRestoration(double percentageGrowth, boolean fairyAuspicious) {
        // Growth is mapped linearly so that 0.10 becomes 0 and 1.25 becomes 1, clamped between
        // them. Restoration therefore ranges from 15 to 50 with the fairy flag and from 10 to 30
        // without it. For example, growth 0.675 normalizes to 0.5, giving 32.5 or 20.
        double normalized = Math.max(0.0d, Math.min(1.0d, (percentageGrowth - 0.10d) / 1.15d));
        return fairyAuspicious ? 15.0d + 35.0d * normalized : 10.0d + 20.0d * normalized;
    }

    public static int processingTicks(int baseTicks, double speedMultiplier, int minimumTicks) {
        // The speed is floored at 0.01 so a zero or negative multiplier cannot divide by zero. For
        // example, base 200 at speed 1.6 gives 125 ticks, or 20000 at speed 0, before the minimum
        // is applied.
        return Math.max(minimumTicks, (int) Math.round(baseTicks / Math.max(0.01d, speedMultiplier)));
    }

    public static double batchStamina(double baseAmount, int itemCount, double extraItemCost) {
        return ActionCostRules.batch(true, baseAmount, itemCount, extraItemCost);
    }

    /**
     * `cleansedItems` and `eligibleItems` count items rather than stacks, and `freedSlots` counts
     * slots emptied by merging.
     */
    public record InventoryResult(int cleansedItems, int freedSlots, int eligibleItems) {
        public static final InventoryResult EMPTY = new InventoryResult(0, 0, 0);
        public boolean foundFood() {
            return eligibleItems > 0;
        }
    }

    public static int inventoryCandidateCount(ServerPlayer player) {
        // The result is the total item count of candidate stacks, not the number of stacks.
        return collectInventoryCandidates(player).stream().mapToInt(ItemStack::getCount).sum();
    }

    public static InventoryResult cleanseInventory(ServerPlayer player, double freshnessPercent) {
        if (player == null || !spoilageAvailable()) {
            return InventoryResult.EMPTY;
        }
        var inventory = player.getInventory();
        // One session is shared by collection and the later `mergeAndSave`, so the backpack stacks
        // that get rewritten are the ones merged and saved.
        TravelersBackpackIntegration.Session backpacks = TravelersBackpackIntegration.open(player);
        long now = player.serverLevel().getGameTime();
        List<ItemStack> eligible = collectCandidates(inventory, backpacks, player.serverLevel(), now);
        if (eligible.isEmpty()) {
            return InventoryResult.EMPTY;
        }

        // Grouping by registry id means all stacks of one item, across inventory and backpacks,
        // end up with one shared freshness.
        Map<String, List<ItemStack>> compatible = new HashMap<>();
        for (ItemStack stack : eligible) {
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            compatible.computeIfAbsent(itemId, ignored -> new ArrayList<>()).add(stack);
        }
        int cleansedCount = 0;
        for (List<ItemStack> group : compatible.values()) {
            double freshnessSum = 0.0d;
            int count = 0;
            for (ItemStack stack : group) {
                // The average is weighted by stack size. For example, 3 items at 40 and 1 at 80
                // average (120 + 80) / 4 = 50, and adding 20 gives 70.
                freshnessSum += FoodSpoilIntegration.freshness(stack, player.serverLevel(), now)
                        * stack.getCount();
                count += stack.getCount();
            }
            if (count <= 0) {
                continue;
            }
            // The raised freshness is capped at 100.
            float groupFreshness = (float) Math.min(100.0d,
                    freshnessSum / count + freshnessPercent);
            for (ItemStack stack : group) {
                // Only stacks whose write succeeds add to the cleansed count.
                if (FoodSpoilIntegration.setFreshness(stack, now, groupFreshness)) {
                    cleansedCount += stack.getCount();
                }
            }
        }
        // Merging runs after freshness is rewritten, because it only combines stacks whose
        // components match.
        int freedSlots = mergeInventory(inventory);
        freedSlots += backpacks.mergeAndSave();
        // Pushes the changed slots to the client.
        player.inventoryMenu.broadcastChanges();
        return new InventoryResult(cleansedCount, freedSlots,
                eligible.stream().mapToInt(ItemStack::getCount).sum());
    }

    private static List<ItemStack> collectInventoryCandidates(ServerPlayer player) {
        if (player == null || !spoilageAvailable()) {
            return List.of();
        }
        return collectCandidates(player.getInventory(), TravelersBackpackIntegration.open(player),
                player.serverLevel(), player.serverLevel().getGameTime());
    }

    private static List<ItemStack> collectCandidates(Inventory inventory,
                                                     TravelersBackpackIntegration.Session backpacks,
                                                     Level level, long now) {
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            addInventoryCandidate(result, inventory.getItem(slot), level, now);
        }
        for (ItemStack stack : backpacks.stacks()) {
            addInventoryCandidate(result, stack, level, now);
        }
        return result;
    }

    private static void addInventoryCandidate(List<ItemStack> result, ItemStack stack, Level level,
                                               long now) {
        // Empty, null or non-spoilable stacks are never candidates.
        if (stack == null || stack.isEmpty() || !FoodSpoilIntegration.isSpoilable(stack)) {
            return;
        }
        String state = FoodSpoilIntegration.stateName(stack);
        // Rotten stacks and stacks with zero freshness are left out, so cleansing only touches
        // food that still has some freshness.
        if (!"ROTTEN".equals(state)
                && FoodSpoilIntegration.freshness(stack, level, now) > 0.0F) {
            result.add(stack);
        }
    }

    /**
     * Each non-empty slot pulls matching items from every later slot until it is full. A source
     * that is drained is set to EMPTY and counted as freed. For example, a target of 60/64 and a
     * source of 10 move 4 items, leaving the source at 6 and not freed.
     */
    private static int mergeInventory(net.minecraft.world.entity.player.Inventory inventory) {
        int freedSlots = 0;
        for (int first = 0; first < inventory.getContainerSize(); first++) {
            ItemStack target = inventory.getItem(first);
            if (target.isEmpty()) {
                continue;
            }
            for (int second = first + 1; second < inventory.getContainerSize(); second++) {
                ItemStack source = inventory.getItem(second);
                if (source.isEmpty() || !ItemStack.isSameItemSameComponents(target, source)) {
                    continue;
                }
                int moved = Math.min(source.getCount(), target.getMaxStackSize() - target.getCount());
                // A target that is already full moves nothing, and the scan continues with the
                // next source.
                if (moved <= 0) {
                    continue;
                }
                target.grow(moved);
                source.shrink(moved);
                if (source.isEmpty()) {
                    inventory.setItem(second, ItemStack.EMPTY);
                    freedSlots++;
                }
            }
        }
        return freedSlots;
    }
}
