/*
 * Maps a scan index to an x/y/z offset within a square of side 2 * radius + 1 and five vertical
 * layers around the anchor, so a scan can resume from one stored integer.
 */
package com.fendavan.cobblemonfieldsurvival.action;

/** Immutable square scan order rooted at the assignment anchor. */
public final class HarvestScanPlan {
    private static final int VERTICAL_LAYERS = 5;

    private final int radius;
    private final int width;
    private final int totalPositions;

    public HarvestScanPlan(int radius) {
        this.radius = radius;
        this.width = radius * 2 + 1;
        this.totalPositions = width * width * VERTICAL_LAYERS;
    }

    public int totalPositions() {
        return totalPositions;
    }

    public Offset offset(int index) {
        // Rejects indexes outside 0 to totalPositions - 1.
        if (index < 0 || index >= totalPositions) {
            throw new IndexOutOfBoundsException(index);
        }
        // The vertical layer varies fastest, then x, then z; e.g. radius 1 (width 3), index 7:
        // layer 2 gives dy 0, horizontal 1 gives dx 0 and dz -1.
        int verticalIndex = index % VERTICAL_LAYERS;
        int horizontal = index / VERTICAL_LAYERS;
        int dx = (horizontal % width) - radius;
        int dz = (horizontal / width) - radius;
        // Layers span from 2 below to 2 above the anchor's y.
        int dy = verticalIndex - 2;
        return new Offset(dx, dy, dz);
    }

    public record Offset(int x, int y, int z) {
    }
}
