// Stand-in for Minecraft: display entities: still, gravity-free, configured by their saved data.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    private int teleportDuration;
    private int blockLight = -1;
    private int skyLight = -1;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void move() {
    }

    /**
     * Reads only teleport duration and brightness; Minecraft also reads transformation,
     * interpolation, billboard, view range, shadow and glow settings, all ignored here.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("teleport_duration")) teleportDuration = Math.max(0, Math.min(59, tag.getInt("teleport_duration")));
        if (tag.contains("brightness")) {
            CompoundTag brightness = tag.getCompound("brightness");
            blockLight = brightness.getInt("block");
            skyLight = brightness.getInt("sky");
        }
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("block_state")) blockState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("block_state"));
        }
    }
}
