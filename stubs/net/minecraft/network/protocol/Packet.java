// Stand-in for Minecraft: a vanilla packet sent over a connection.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
