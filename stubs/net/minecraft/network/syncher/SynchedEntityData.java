// Stand-in for Minecraft: an entity's synched data slots, a plain map from slot id to value.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SynchedEntityData {
    private final Map<Integer, Object> values = new TreeMap<>();
    private final List<Integer> dirty = new ArrayList<>();

    public SynchedEntityData() {
    }

    public <T> void define(EntityDataAccessor<T> accessor, T value) {
        if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
        values.put(accessor.id(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown data id " + accessor.id());
        return (T) values.get(accessor.id());
    }

    /**
     * An id that was never defined is simply added here, and no entity is told of the change,
     * unlike Minecraft, whose set calls the entity's onSyncedDataUpdated.
     */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        Object old = values.put(accessor.id(), value);
        if (old == null ? value != null : !old.equals(value)) dirty.add(accessor.id());
    }

    public record DataValue<T>(int id, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), value);
        }
    }
}
