// Stand-in for Legendary Survival Overhaul: a canteen holding a number of drinks.
package sfiomn.legendarysurvivaloverhaul.common.items.drink;

import net.minecraft.world.item.Item;

public class CanteenItem extends Item {
    private final int maxCapacity;

    public CanteenItem(Item.Properties properties, int maxCapacity) {
        super(properties);
        this.maxCapacity = maxCapacity;
    }

    public int getMaxCapacity() { return maxCapacity; }
}
