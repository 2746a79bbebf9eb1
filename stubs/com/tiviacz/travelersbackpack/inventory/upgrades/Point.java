// Stand-in for Traveler's Backpack: a screen position.
package com.tiviacz.travelersbackpack.inventory.upgrades;

public class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
