// Stand-in for Minecraft: a list that refuses nulls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class NonNullList<E> extends ArrayList<E> {
    /**
     * Unlike vanilla, this list can grow and clear() empties it instead of refilling.
     */
    public static <E> NonNullList<E> withSize(int size, E fill) {
        Objects.requireNonNull(fill);
        NonNullList<E> list = new NonNullList<>();
        for (int i = 0; i < size; i++) list.add(fill);
        return list;
    }

    @Override public boolean add(E e) { return super.add(Objects.requireNonNull(e)); }
    @Override public void add(int index, E e) { super.add(index, Objects.requireNonNull(e)); }
    @Override public E set(int index, E e) { return super.set(index, Objects.requireNonNull(e)); }
    @Override public boolean addAll(Collection<? extends E> c) {
        c.forEach(Objects::requireNonNull);
        return super.addAll(c);
    }
}
