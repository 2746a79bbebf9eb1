// Stand-in for Minecraft: a particle showing an item.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    /**
     * Empty stacks are accepted; Minecraft throws IllegalArgumentException for them.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.type = type;
        this.item = item.copy();
    }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }
    @Override public String toString() { return type + "[" + item + "]"; }
}
