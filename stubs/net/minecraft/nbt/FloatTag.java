// Stand-in for Minecraft: a numeric NBT value.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public FloatTag copy() { return this; }
    @Override public Number getAsNumber() { return value; }
    /**
     * No f suffix here, unlike vanilla SNBT.
     */
    @Override public String getAsString() { return String.valueOf(value); }
}
