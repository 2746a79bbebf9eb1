/*
 * Immutable portrait reference whose constructor rejects a null texture, or a non-positive width
 * or height, with IllegalArgumentException.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import net.minecraft.resources.ResourceLocation;

public record FielDexPortrait(ResourceLocation texture, int width, int height) {
    public FielDexPortrait {
        if (texture == null) throw new IllegalArgumentException("texture");
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("portrait dimensions");
    }
}
