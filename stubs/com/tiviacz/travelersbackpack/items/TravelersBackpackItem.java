// Stand-in for Traveler's Backpack: the backpack item.
package com.tiviacz.travelersbackpack.items;

import net.minecraft.world.item.Item;

public class TravelersBackpackItem extends Item {
    public TravelersBackpackItem(Item.Properties properties) {
        super(properties);
    }
}
