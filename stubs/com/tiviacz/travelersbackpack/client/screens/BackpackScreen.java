// Stand-in for Traveler's Backpack: the backpack screen (only its placement is used).
package com.tiviacz.travelersbackpack.client.screens;

import com.tiviacz.travelersbackpack.inventory.menu.BackpackBaseMenu;

public class BackpackScreen {
    public static final int IMAGE_WIDTH = 248;
    public static final int IMAGE_HEIGHT = 207;

    private final BackpackBaseMenu menu;
    private final int guiLeft;
    private final int guiTop;

    public BackpackScreen(BackpackBaseMenu menu, int screenWidth, int screenHeight) {
        this.menu = menu;
        this.guiLeft = (screenWidth - IMAGE_WIDTH) / 2;
        this.guiTop = (screenHeight - IMAGE_HEIGHT) / 2;
    }

    public int getGuiLeft() { return guiLeft; }
    public int getGuiTop() { return guiTop; }
}
