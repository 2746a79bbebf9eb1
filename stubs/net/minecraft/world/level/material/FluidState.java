// Stand-in for Minecraft: the fluid in a block (type, amount, source or flowing).
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    public FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return source; }

    public boolean is(Fluid fluid) { return type == fluid; }


    /**
     * Compared by value here; Minecraft shares one instance per state and compares by identity.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState f && f.type == type && f.amount == amount && f.source == source;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(type, amount, source); }

    @Override
    public String toString() { return type + (source ? "[source]" : "[" + amount + "]"); }
}
