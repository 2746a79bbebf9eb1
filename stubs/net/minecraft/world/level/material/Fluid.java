// Stand-in for Minecraft: a fluid type (empty, water, lava).
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState defaultState;

    protected Fluid(String name) {
        this.name = name;
        this.defaultState = new FluidState(this, 0, false);
    }

    public FluidState defaultFluidState() { return defaultState; }


    @Override
    public String toString() { return name; }
}
