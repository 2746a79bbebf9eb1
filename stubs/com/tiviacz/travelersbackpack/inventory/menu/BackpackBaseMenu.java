// Stand-in for Traveler's Backpack: the backpack container menu (only its wrapper is kept).
package com.tiviacz.travelersbackpack.inventory.menu;

import com.tiviacz.travelersbackpack.inventory.BackpackWrapper;

public class BackpackBaseMenu {
    private final BackpackWrapper wrapper;

    public BackpackBaseMenu(BackpackWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
