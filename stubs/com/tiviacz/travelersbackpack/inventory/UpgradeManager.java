// Stand-in for Traveler's Backpack: builds upgrades from the upgrade slots and ticks the ticking ones.
package com.tiviacz.travelersbackpack.inventory;

import com.tiviacz.travelersbackpack.inventory.upgrades.ITickableUpgrade;
import com.tiviacz.travelersbackpack.inventory.upgrades.UpgradeBase;
import com.tiviacz.travelersbackpack.items.upgrades.UpgradeItem;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class UpgradeManager {
    private final BackpackWrapper wrapper;
    private final List<UpgradeBase<?>> upgrades = new ArrayList<>();
    private final List<ItemStack> builtFrom = new ArrayList<>();

    public UpgradeManager(BackpackWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public BackpackWrapper getWrapper() { return wrapper; }

    // Rebuilds the upgrade list when the stacks in the upgrade slots changed.
    public List<UpgradeBase<?>> getUpgrades() {
        List<ItemStack> current = new ArrayList<>();
        for (int slot = 0; slot < wrapper.getUpgrades().getSlots(); slot++) current.add(wrapper.getUpgrades().getStackInSlot(slot));
        boolean same = current.size() == builtFrom.size();
        for (int i = 0; same && i < current.size(); i++) same = current.get(i) == builtFrom.get(i);
        if (!same) {
            upgrades.clear();
            builtFrom.clear();
            builtFrom.addAll(current);
            for (int slot = 0; slot < current.size(); slot++) {
                ItemStack stack = current.get(slot);
                if (!stack.isEmpty() && stack.getItem() instanceof UpgradeItem item) {
                    Optional<? extends UpgradeBase<?>> upgrade = item.getUpgrade().apply(this, slot, stack);
                    upgrade.ifPresent(upgrades::add);
                }
            }
        }
        return List.copyOf(upgrades);
    }

    // Ticks each ticking upgrade whose rate divides the tick count; returns how many ran.
    public int tickUpgrades(Player player, Level level, int tickCount) {
        int ran = 0;
        for (UpgradeBase<?> upgrade : getUpgrades()) {
            if (upgrade instanceof ITickableUpgrade tickable && tickCount % Math.max(1, tickable.getTickRate()) == 0) {
                tickable.tick(player, level, player.blockPosition(), tickCount);
                ran++;
            }
        }
        return ran;
    }
}
