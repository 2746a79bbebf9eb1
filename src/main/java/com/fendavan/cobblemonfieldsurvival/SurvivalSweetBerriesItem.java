package com.fendavan.cobblemonfieldsurvival;

import net.minecraft.world.item.Item;

/**
 * The berries a Berry Bloom bush drops. Eating comes from the food properties it is registered
 * with; unlike vanilla sweet berries it plants nothing.
 */
public final class SurvivalSweetBerriesItem extends Item {
    public SurvivalSweetBerriesItem(final Properties properties) {
        super(properties);
    }
}
