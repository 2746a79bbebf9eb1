// Stand-in for Minecraft: an NBT long array.
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    /**
     * Copies the array in and out; Minecraft's LongArrayTag shares it.
     */
    public LongArrayTag(long[] data) { this.data = data.clone(); }

    public long[] getAsLongArray() { return data.clone(); }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data); }
    @Override public String getAsString() { return Arrays.toString(data); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() { return getAsString(); }
}
