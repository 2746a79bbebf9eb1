// Stand-in for Minecraft: a menu of slots shown to a player; broadcastChanges notes which slots changed since the last call.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<Integer> lastChangedSlots = new ArrayList<>();

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected abstract int slotCount();

    protected abstract ItemStack slotItem(int slot);

    /**
     * Minecraft sends changed slots to the menu's listeners and synchronizer; this stub only
     * records their indices.
     */
    public void broadcastChanges() {
        lastChangedSlots.clear();
        for (int i = 0; i < slotCount(); i++) {
            ItemStack now = slotItem(i);
            if (i >= lastSlots.size()) {
                lastSlots.add(now.copy());
                lastChangedSlots.add(i);
            } else if (!ItemStack.matches(lastSlots.get(i), now)) {
                lastSlots.set(i, now.copy());
                lastChangedSlots.add(i);
            }
        }
    }
}
