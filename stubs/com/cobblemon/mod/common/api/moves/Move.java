// Stand-in for Cobblemon: a learned move with its power points.
package com.cobblemon.mod.common.api.moves;

public class Move {
    private final String name;
    private final int maxPp;
    private int currentPp;

    public Move(String name, int maxPp) {
        this.name = name;
        this.maxPp = maxPp;
        this.currentPp = maxPp;
    }

    public int getMaxPp() { return maxPp; }
    public int getCurrentPp() { return currentPp; }
}
