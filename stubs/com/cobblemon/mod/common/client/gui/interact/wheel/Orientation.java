// Stand-in for Cobblemon: the eight directions of the interaction wheel, clockwise from north.
package com.cobblemon.mod.common.client.gui.interact.wheel;

public enum Orientation {
    NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST;

    // Direction of a point relative to the wheel centre (screen y grows downward).
    public static Orientation fromOffset(double dx, double dy) {
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0) degrees += 360.0;
        return values()[(int) Math.round(degrees / 45.0) % 8];
    }
}
