// Stand-in for Traveler's Backpack: an item that installs an upgrade into a backpack's upgrade slots.
package com.tiviacz.travelersbackpack.items.upgrades;

import com.tiviacz.travelersbackpack.inventory.UpgradeManager;
import com.tiviacz.travelersbackpack.inventory.upgrades.UpgradeBase;
import java.util.Optional;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.apache.commons.lang3.function.TriFunction;

public abstract class UpgradeItem extends Item {
    private final String upgradeName;

    public UpgradeItem(Item.Properties properties, String upgradeName) {
        super(properties);
        this.upgradeName = upgradeName;
    }

    public boolean isTickingUpgrade() { return false; }
    public boolean requiresEquippedBackpack() { return false; }
    public boolean hasBlockFunctionality() { return true; }

    public abstract Class<? extends UpgradeBase<?>> getUpgradeClass();

    public abstract TriFunction<UpgradeManager, Integer, ItemStack, Optional<? extends UpgradeBase<?>>> getUpgrade();
}
