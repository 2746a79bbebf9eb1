// Stand-in for Minecraft: a fixed number of item slots.
package net.minecraft.world;

public interface Container {
}
