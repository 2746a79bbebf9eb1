// Stand-in for Minecraft: an NBT string.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    /**
     * Accepts null; Minecraft rejects it.
     */
    public static StringTag valueOf(String value) { return new StringTag(value); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public String getAsString() { return value; }
}
