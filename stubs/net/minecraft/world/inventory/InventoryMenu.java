// Stand-in for Minecraft: the player's own inventory menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.inventory = inventory;
        this.active = active;
        this.owner = owner;
    }

    @Override
    protected int slotCount() { return inventory.getContainerSize(); }

    @Override
    protected ItemStack slotItem(int slot) { return inventory.getItem(slot); }
}
