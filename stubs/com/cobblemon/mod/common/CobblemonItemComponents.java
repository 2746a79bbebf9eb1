// Stand-in for Cobblemon: the item data components Cobblemon adds.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.item.components.FoodComponent;
import net.minecraft.core.component.DataComponentType;

public final class CobblemonItemComponents {
    public static final DataComponentType<FoodComponent> FOOD = new DataComponentType<>("cobblemon:food");

    private CobblemonItemComponents() {}
}
