// Stand-in for Minecraft: a numeric NBT value.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    /**
     * Never cached, unlike Minecraft's small-value cache.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public LongTag copy() { return this; }
    @Override public Number getAsNumber() { return value; }
    @Override public String getAsString() { return String.valueOf(value); }
}
