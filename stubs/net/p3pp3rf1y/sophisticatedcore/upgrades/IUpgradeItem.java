// Stand-in for Sophisticated Core: an item that is an upgrade of some type.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeSlotChangeResult;

public interface IUpgradeItem<T extends IUpgradeWrapper> {
    UpgradeType<T> getType();

    List<UpgradeConflictDefinition> getUpgradeConflicts();

    UpgradeSlotChangeResult canAddUpgradeTo(IStorageWrapper storageWrapper, ItemStack upgradeStack, boolean firstLevelStorage, boolean isClientSide);

    record UpgradeConflictDefinition(Predicate<ItemStack> isConflictingItem, int maxConflictingAllowed, String otherBeingInstalledErrorMessage) {}
}
