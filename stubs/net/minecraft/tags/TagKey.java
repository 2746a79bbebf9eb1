// Stand-in for Minecraft: a tag id; membership comes from TagTable.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    // True when the entry id is in this tag (resolved from data files and the vanilla table).
    public boolean contains(ResourceLocation id) {
        return id != null && TagTable.members(this).contains(id);
    }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
