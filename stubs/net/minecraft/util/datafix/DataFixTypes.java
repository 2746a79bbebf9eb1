// Stand-in for Minecraft: data-fixer kinds (only named; no fixing happens in the stand-in).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, PLAYER
}
