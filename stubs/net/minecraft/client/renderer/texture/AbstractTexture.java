// Stand-in for Minecraft client: a texture's sampling flags.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }
}
