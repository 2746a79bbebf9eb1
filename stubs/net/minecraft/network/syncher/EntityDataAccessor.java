// Stand-in for Minecraft: the id of one synched entity data slot.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
