// Stand-in for Blaze3D: render state switches; the state is kept, nothing is drawn.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static boolean blend;
    private static boolean cull = true;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static Supplier<?> shader;
    private static final Map<Integer, ResourceLocation> SHADER_TEXTURES = new HashMap<>();

    private RenderSystem() {
    }

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void enableDepthTest() { depthTest = true; }
    public static void depthMask(boolean mask) { depthMask = mask; }
    /**
     * Keeps the supplier without calling it; the library calls it at once and stores the returned
     * shader.
     */
    public static void setShader(Supplier<?> supplier) { shader = supplier; }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        SHADER_TEXTURES.put(unit, texture);
    }
}
