// Stand-in for Minecraft: a world-generation structure (a village, a monument...), known by id only.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
