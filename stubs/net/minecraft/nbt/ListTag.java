// Stand-in for Minecraft: an NBT list.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {
    }

    @Override public Tag get(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }

    @Override public Tag set(int index, Tag tag) {
        check(tag);
        return items.set(index, tag);
    }

    @Override public void add(int index, Tag tag) {
        check(tag);
        items.add(index, tag);
    }

    @Override public Tag remove(int index) {
        Tag old = items.remove(index);
        if (items.isEmpty()) type = TAG_END;
        return old;
    }

    private void check(Tag tag) {
        // An end-type tag passes this check and becomes the list type; Minecraft throws for it.
        if (type != TAG_END && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
        type = tag.getId();
    }

    public byte getElementType() { return type; }

    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag compound) return compound;
        return new CompoundTag();
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : items) copy.add(tag.copy());
        return copy;
    }

    /**
     * Joins the elements' toString output; Minecraft's ListTag gives SNBT text here.
     */
    @Override public String getAsString() { return items.toString(); }
}
