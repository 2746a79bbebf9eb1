// Stand-in for Traveler's Backpack: an installed upgrade, bound to its manager and slot.
package com.tiviacz.travelersbackpack.inventory.upgrades;

import com.mojang.datafixers.util.Pair;
import com.tiviacz.travelersbackpack.client.screens.BackpackScreen;
import com.tiviacz.travelersbackpack.client.screens.widgets.WidgetBase;
import com.tiviacz.travelersbackpack.inventory.BackpackWrapper;
import com.tiviacz.travelersbackpack.inventory.UpgradeManager;
import com.tiviacz.travelersbackpack.inventory.menu.BackpackBaseMenu;
import java.util.List;
import net.minecraft.world.inventory.Slot;

public abstract class UpgradeBase<T> {
    protected final UpgradeManager upgradeManager;
    protected final int dataHolderSlot;
    protected final Point openTabSize;

    protected UpgradeBase(UpgradeManager upgradeManager, int dataHolderSlot, Point openTabSize) {
        this.upgradeManager = upgradeManager;
        this.dataHolderSlot = dataHolderSlot;
        this.openTabSize = openTabSize;
    }

    public abstract boolean hasTab();

    public abstract WidgetBase<BackpackScreen> createWidget(BackpackScreen screen, int x, int y);

    public abstract List<Pair<Integer, Integer>> getUpgradeSlotsPosition(int x, int y);

    public abstract List<? extends Slot> getUpgradeSlots(BackpackBaseMenu menu, BackpackWrapper wrapper, int x, int y);
}
