// Stand-in for Sophisticated Core: the base class of upgrade items, with their count limits.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.world.item.Item;

public abstract class UpgradeItemBase<T extends IUpgradeWrapper> extends Item implements IUpgradeItem<T> {
    private final IUpgradeCountLimitConfig upgradeTypeLimitConfig;

    protected UpgradeItemBase(IUpgradeCountLimitConfig upgradeTypeLimitConfig) {
        super(new Item.Properties().stacksTo(1));
        this.upgradeTypeLimitConfig = upgradeTypeLimitConfig;
    }
}
