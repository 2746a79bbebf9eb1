// Stand-in for Sophisticated Core: the live object of an installed upgrade.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.world.item.ItemStack;

public interface IUpgradeWrapper {
    ItemStack getUpgradeStack();
}
