// Stand-in for NeoForge: a block state captured at a position so it can be put back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    private final int flags;

    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, BlockState state, int flags) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos), flags);
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }

    /**
     * Puts back only the block state; NeoForge's snapshot also restores the block entity's saved
     * data.
     */
    public boolean restore(int flags) {
        return level.setBlock(pos, state, flags);
    }
}
