// Stand-in for Minecraft: fire, which needs solid ground below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends Block {
    public FireBlock(Properties properties) {
        super(properties);
    }

    @Override
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        // Fire here needs sturdy ground only. Minecraft also lets fire survive where a
        // neighbouring block can burn.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }
}
