// Stand-in for Blaze3D: the game window's handle and its GUI-scaled size; no real window opens.
package com.mojang.blaze3d.platform;

public class Window {
    private static long nextHandle = 1L;
    private final long handle = nextHandle++;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public long getWindow() { return handle; }
    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
}
