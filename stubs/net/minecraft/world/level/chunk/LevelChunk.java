// Stand-in for Minecraft: a loaded chunk, a view on its level's blocks and block entities.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    /**
     * Builds a fresh filtered copy on each call, while Minecraft returns the chunk's own live map.
     */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> result = new LinkedHashMap<>();
        for (BlockEntity blockEntity : level.blockEntityList()) {
            BlockPos pos = blockEntity.getBlockPos();
            if (pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z) result.put(pos, blockEntity);
        }
        return result;
    }
}
