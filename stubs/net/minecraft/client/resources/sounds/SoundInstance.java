// Stand-in for Minecraft client: a sound to be played.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
