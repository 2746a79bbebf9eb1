// Stand-in for Minecraft: math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floor(double v) { return (int) Math.floor(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
}
