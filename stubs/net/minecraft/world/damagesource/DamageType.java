// Stand-in for Minecraft: a kind of damage (message id and hunger cost).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
