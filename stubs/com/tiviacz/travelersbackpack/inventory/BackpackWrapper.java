// Stand-in for Traveler's Backpack: the contents of one backpack (storage slots and upgrade slots).
package com.tiviacz.travelersbackpack.inventory;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BackpackWrapper {
    public static final int STORAGE_SLOTS = 27;
    public static final int UPGRADE_SLOTS = 4;

    private final ItemStack backpack;
    private final ItemStackHandler storage = new ItemStackHandler(STORAGE_SLOTS);
    private final ItemStackHandler upgrades = new ItemStackHandler(UPGRADE_SLOTS);
    private final UpgradeManager upgradeManager = new UpgradeManager(this);

    public BackpackWrapper(ItemStack backpack) {
        this.backpack = backpack;
    }

    public ItemStackHandler getStorage() { return storage; }
    public ItemStackHandler getUpgrades() { return upgrades; }
    public UpgradeManager getUpgradeManager() { return upgradeManager; }
}
