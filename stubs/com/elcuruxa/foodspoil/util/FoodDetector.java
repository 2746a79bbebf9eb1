// Stand-in for FoodSpoil: which stacks spoil (edible items).
package com.elcuruxa.foodspoil.util;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class FoodDetector {
    private FoodDetector() {}

    public static boolean isSpoilableFood(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.get(DataComponents.FOOD) != null;
    }
}
