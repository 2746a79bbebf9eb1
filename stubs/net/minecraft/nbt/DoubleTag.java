// Stand-in for Minecraft: a numeric NBT value.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public DoubleTag copy() { return this; }
    @Override public Number getAsNumber() { return value; }
    /**
     * No d suffix here, unlike vanilla SNBT.
     */
    @Override public String getAsString() { return String.valueOf(value); }
}
