// Stand-in for Minecraft: a named block-state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Equality here is by identity, while Minecraft's properties compare equal by name and value type.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return valueClass; }

    public Collection<T> getPossibleValues() { return values; }

    public String getName(T value) { return value instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : String.valueOf(value); }

    public Optional<T> getValue(String text) {
        for (T value : values) if (getName(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    @Override
    public String toString() { return name; }
}
