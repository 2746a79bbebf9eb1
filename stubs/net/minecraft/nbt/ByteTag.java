// Stand-in for Minecraft: a numeric NBT value.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public Number getAsNumber() { return value; }
    /**
     * No b suffix here, unlike vanilla SNBT.
     */
    @Override public String getAsString() { return String.valueOf(value); }
}
