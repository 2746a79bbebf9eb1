// Stand-in for Minecraft client: owns the light texture and names the shaders; renders nothing.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle");
    private final LightTexture lightTexture = new LightTexture();

    public LightTexture lightTexture() { return lightTexture; }

    public static ShaderInstance getParticleShader() { return PARTICLE; }
}
