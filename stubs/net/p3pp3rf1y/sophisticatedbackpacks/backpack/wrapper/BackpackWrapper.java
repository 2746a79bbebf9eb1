// Stand-in for Sophisticated Backpacks: a backpack stack's inventory and upgrades; installs upgrades and ticks them.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeSlotChangeResult;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeItemBase;

public class BackpackWrapper implements IStorageWrapper {
    /**
     * These sizes are fixed for every backpack, where the real mod sizes inventory and upgrade
     * slots by the backpack's tier.
     */
    public static final int INVENTORY_SLOTS = 27;
    public static final int UPGRADE_SLOTS = 1;
    /**
     * Contents live only in this map, keyed by stack identity, so a copied stack gets a new empty
     * wrapper; the real mod keeps backpack contents in saved data under the contents UUID.
     */
    private static final Map<ItemStack, BackpackWrapper> WRAPPERS = Collections.synchronizedMap(new IdentityHashMap<>());

    private final ItemStack backpack;
    private final ItemStackHandler inventory = new ItemStackHandler(INVENTORY_SLOTS);
    private final UpgradeHandler upgrades = new UpgradeHandler(UPGRADE_SLOTS);
    private final Map<Integer, IUpgradeWrapper> wrappers = new java.util.HashMap<>();
    private UUID contentsUuid;

    public BackpackWrapper(ItemStack backpack) {
        this.backpack = backpack;
    }

    public static BackpackWrapper fromStack(ItemStack stack) {
        return WRAPPERS.computeIfAbsent(stack, BackpackWrapper::new);
    }

    @Override
    public Optional<UUID> getContentsUuid() { return Optional.ofNullable(contentsUuid); }
    @Override
    public ItemStackHandler getInventoryHandler() { return inventory; }
    @Override
    public UpgradeHandler getUpgradeHandler() { return upgrades; }

    // Puts an upgrade into the first free upgrade slot if its item accepts this storage.
    public UpgradeSlotChangeResult installUpgrade(ItemStack upgradeStack) {
        if (!(upgradeStack.getItem() instanceof UpgradeItemBase<?> item)) return UpgradeSlotChangeResult.fail(null, java.util.Set.of(), java.util.Set.of(), java.util.Set.of());
        UpgradeSlotChangeResult result = item.canAddUpgradeTo(this, upgradeStack, true, false);
        if (!result.isSuccessful()) return result;
        for (int slot = 0; slot < upgrades.getSlots(); slot++) {
            if (upgrades.getStackInSlot(slot).isEmpty()) {
                upgrades.setStackInSlot(slot, upgradeStack);
                wrappers.remove(slot);
                return result;
            }
        }
        return UpgradeSlotChangeResult.fail(null, java.util.Set.of(), java.util.Set.of(), java.util.Set.of());
    }

    public List<IUpgradeWrapper> getUpgradeWrappers() {
        List<IUpgradeWrapper> result = new ArrayList<>();
        for (int slot = 0; slot < upgrades.getSlots(); slot++) {
            ItemStack stack = upgrades.getStackInSlot(slot);
            IUpgradeWrapper existing = wrappers.get(slot);
            if (stack.isEmpty() || !(stack.getItem() instanceof UpgradeItemBase<?> item)) { wrappers.remove(slot); continue; }
            if (existing == null || existing.getUpgradeStack() != stack) {
                existing = item.getType().create(this, stack, saved -> upgrades.setStackInSlot(backpackSlotOf(saved), saved));
                wrappers.put(slot, existing);
            }
            result.add(existing);
        }
        return result;
    }

    private int backpackSlotOf(ItemStack stack) {
        for (int slot = 0; slot < upgrades.getSlots(); slot++) if (upgrades.getStackInSlot(slot) == stack) return slot;
        return 0;
    }

    // Ticks every tickable upgrade; returns how many ran.
    public int tick(Entity entity, Level level, BlockPos pos) {
        int ran = 0;
        for (IUpgradeWrapper wrapper : getUpgradeWrappers()) {
            if (wrapper instanceof ITickableUpgrade tickable) {
                tickable.tick(entity, level, pos);
                ran++;
            }
        }
        return ran;
    }

    // Host side: ticks the upgrades of every backpack stack in the player's inventory.
    public static int tickCarried(Player player) {
        int ran = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            BackpackWrapper wrapper = stack.isEmpty() ? null : WRAPPERS.get(stack);
            if (wrapper != null) ran += wrapper.tick(player, player.level(), player.blockPosition());
        }
        return ran;
    }
}
