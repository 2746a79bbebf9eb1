// Stand-in for Minecraft client: the lightmap switch; only its on/off state is kept.
package net.minecraft.client.renderer;

public class LightTexture {
    private boolean on;

    public void turnOnLightLayer() { on = true; }
    public void turnOffLightLayer() { on = false; }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }
}
