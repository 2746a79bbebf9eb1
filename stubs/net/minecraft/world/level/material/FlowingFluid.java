// Stand-in for Minecraft: a fluid that has a source and flowing levels.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private final FluidState source;

    protected FlowingFluid(String name) {
        super(name);
        this.source = new FluidState(this, 8, true);
    }

    public FluidState getSource(boolean falling) { return source; }

    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(this, Math.max(1, Math.min(7, amount)), false); }
}
