// Stand-in for Minecraft: the parameters of a ray trace through blocks.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }

    public boolean hitsBlock(BlockState state) { return block.hits(state); }

    public boolean hitsFluid(FluidState state) { return fluid.hits(state); }

    public enum Block {
        COLLIDER, OUTLINE;

        boolean hits(BlockState state) {
            // Air and liquid blocks never hit; COLLIDER checks only the block's collision flag and
            // OUTLINE hits all else, where Minecraft tests each state's shape.
            if (state.isAir() || state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock) return false;
            return this != COLLIDER || state.getBlock().properties().hasCollision();
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        boolean hits(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(net.minecraft.world.level.material.Fluids.WATER);
            };
        }
    }
}
