// Stand-in for Minecraft: a numeric NBT value.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public Number getAsNumber() { return value; }
    @Override public String getAsString() { return String.valueOf(value); }
}
