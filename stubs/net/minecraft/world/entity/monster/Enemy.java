// Stand-in for Minecraft: the marker for hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
