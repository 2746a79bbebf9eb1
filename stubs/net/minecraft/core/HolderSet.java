// Stand-in for Minecraft: a fixed set of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    private HolderSet(List<Holder<T>> contents) {
        this.contents = List.copyOf(contents);
    }

    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... holders) {
        return new HolderSet<>(List.of(holders));
    }

    public static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new HolderSet<>(List.copyOf(holders));
    }

    public int size() { return contents.size(); }
    public Holder<T> get(int index) { return contents.get(index); }
    public boolean contains(Holder<T> holder) { return contents.contains(holder); }
    public Stream<Holder<T>> stream() { return contents.stream(); }
    @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
}
