// Stand-in for Minecraft: a registered particle type.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleType<T extends ParticleOptions> {
    /**
     * Never read here; vanilla exposes it via getOverrideLimiter().
     */
    private final boolean overrideLimiter;

    public ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    public ResourceLocation id() { return BuiltInRegistries.PARTICLE_TYPE.getKey(this); }

    @Override public String toString() { return String.valueOf(id()); }
}
