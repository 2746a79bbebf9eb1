// Stand-in for Minecraft: a fixed set of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/**
 * Fixed lists only; vanilla also has tag-backed sets.
 */
public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    private HolderSet(List<Holder<T>> contents) {
        this.contents = List.copyOf(contents);
    }

    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... holders) {
        return new HolderSet<>(List.of(holders));
    }

    public boolean contains(Holder<T> holder) { return contents.contains(holder); }
    @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
}
