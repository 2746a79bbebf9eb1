// Stand-in for Traveler's Backpack: the worn backpack of each player and the wrapper of each backpack stack.
package com.tiviacz.travelersbackpack.capability;

import com.tiviacz.travelersbackpack.inventory.BackpackWrapper;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class AttachmentUtils {
    public static final int[] STORAGE_ONLY_DATA = {0};
    public static final Supplier<int[]> STORAGE_ONLY = () -> STORAGE_ONLY_DATA.clone();

    private static final Map<UUID, ItemStack> WORN = new ConcurrentHashMap<>();
    private static final Map<ItemStack, BackpackWrapper> WRAPPERS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<UUID, Integer> SYNCHRONISED = new ConcurrentHashMap<>();
    private static final Map<Player, Integer> TICKS = Collections.synchronizedMap(new WeakHashMap<>());

    private AttachmentUtils() {}

    public static boolean isWearingBackpack(Player player) {
        ItemStack worn = WORN.get(player.getUUID());
        return worn != null && !worn.isEmpty();
    }

    public static ItemStack getWearingBackpack(Player player) {
        return WORN.getOrDefault(player.getUUID(), ItemStack.EMPTY);
    }

    public static BackpackWrapper getBackpackWrapper(Player player) {
        return isWearingBackpack(player) ? wrapper(getWearingBackpack(player)) : null;
    }

    public static BackpackWrapper getBackpackWrapper(Player player, ItemStack stack, int[] dataToLoad) {
        return stack == null || stack.isEmpty() ? null : wrapper(stack);
    }

    public static BackpackWrapper wrapper(ItemStack stack) {
        return WRAPPERS.computeIfAbsent(stack, BackpackWrapper::new);
    }

    public static void equipBackpack(Player player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) WORN.remove(player.getUUID());
        else WORN.put(player.getUUID(), stack);
        synchronise(player);
    }

    public static void synchronise(Player player) {
        SYNCHRONISED.merge(player.getUUID(), 1, Integer::sum);
    }

    // Host side: one player tick of the worn backpack's upgrades; returns how many upgrades ran.
    public static int tickWornBackpack(Player player) {
        int tick = TICKS.merge(player, 1, Integer::sum);
        BackpackWrapper wrapper = getBackpackWrapper(player);
        return wrapper == null ? 0 : wrapper.getUpgradeManager().tickUpgrades(player, player.level(), tick);
    }
}
