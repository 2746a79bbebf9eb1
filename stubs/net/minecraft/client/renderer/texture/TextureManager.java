// Stand-in for Minecraft client: one texture object per location, made on first use.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public synchronized AbstractTexture getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, key -> new AbstractTexture());
    }
}
