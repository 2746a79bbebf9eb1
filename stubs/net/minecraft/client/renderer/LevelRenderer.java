// Stand-in for Minecraft client: packed light of a position (sky light from sky visibility, no block light).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(0, level.canSeeSky(pos) ? 15 : 0);
    }
}
