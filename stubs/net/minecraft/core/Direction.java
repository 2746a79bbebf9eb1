// Stand-in for Minecraft: the six block faces.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum Direction {
    DOWN("down", 0, -1, 0, Axis.Y),
    UP("up", 0, 1, 0, Axis.Y),
    NORTH("north", 0, 0, -1, Axis.Z),
    SOUTH("south", 0, 0, 1, Axis.Z),
    WEST("west", -1, 0, 0, Axis.X),
    EAST("east", 1, 0, 0, Axis.X);

    private final String name;
    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;

    Direction(String name, int stepX, int stepY, int stepZ, Axis axis) {
        this.name = name;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }

    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : values()) {
            if (d.name.equals(name.toLowerCase(Locale.ROOT))) return d;
        }
        return null;
    }

    public static Direction fromDelta(int dx, int dy, int dz) {
        for (Direction d : values()) {
            if (d.stepX == dx && d.stepY == dy && d.stepZ == dz) return d;
        }
        return null;
    }

    // Horizontal facing for a yaw in degrees: 0 south, 90 west, 180 north, 270 east.
    public static Direction fromYRot(double yRot) {
        int index = Math.floorMod((int) Math.floor(yRot / 90.0D + 0.5D), 4);
        return new Direction[] {SOUTH, WEST, NORTH, EAST}[index];
    }

    // Seen from above: north -> east -> south -> west.
    public Direction getClockWise() {
        if (axis == Axis.Y) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return fromDelta(-stepZ, 0, stepX);
    }

    public Direction getCounterClockWise() {
        if (axis == Axis.Y) throw new IllegalStateException("Unable to get CCW facing of " + this);
        return fromDelta(stepZ, 0, -stepX);
    }

    @Override public String toString() { return name; }

    public enum Axis {
        X, Y, Z;
    }

    /**
     * Only the horizontal plane exists here; Minecraft also has a vertical plane of UP and DOWN.
     */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
