// Stand-in for Cobblemon: the food value Cobblemon gives its own edible items.
package com.cobblemon.mod.common.item.components;

public record FoodComponent(int hunger, float saturation) {
    public int getHunger() { return hunger; }
    public float getSaturation() { return saturation; }
}
