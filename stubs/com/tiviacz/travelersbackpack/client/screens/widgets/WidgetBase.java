// Stand-in for Traveler's Backpack: an upgrade's widget on the backpack screen.
package com.tiviacz.travelersbackpack.client.screens.widgets;

import com.tiviacz.travelersbackpack.client.screens.BackpackScreen;
import com.tiviacz.travelersbackpack.inventory.upgrades.Point;

public class WidgetBase<T extends BackpackScreen> {
    protected final T screen;
    protected final Point pos;
    protected final int width;
    protected final int height;

    public WidgetBase(T screen, Point pos, int width, int height) {
        this.screen = screen;
        this.pos = pos;
        this.width = width;
        this.height = height;
    }
}
