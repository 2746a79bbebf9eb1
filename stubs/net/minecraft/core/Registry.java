// Stand-in for Minecraft: a registry, a plain two-way map between ids and values.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A concrete class here; vanilla Registry is an interface with MappedRegistry implementing it.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Lookup<T> lookup = new Lookup<>(this);

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> id, T value) {
        return register(registry, id.location(), value);
    }

    /**
     * Only the id is checked for duplicates: a value registered again under a new id replaces its
     * byValue entry, where vanilla throws; nothing is ever frozen, so registering works at any
     * time, unlike vanilla.
     */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    public T get(ResourceKey<T> id) {
        return id == null ? null : get(id.location());
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        if (holder != null) return holder.key().location();
        return defaultId;
    }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? Optional.empty() : Optional.of(holder.value());
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return getHolder(id.location()); }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value); }
    public Stream<Holder.Reference<T>> holders() { return byId.values().stream(); }
    public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }

    @Override public Iterator<T> iterator() { return stream().iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }

    public static final class Lookup<T> implements HolderLookup.RegistryLookup<T> {
        private final Registry<T> registry;

        Lookup(Registry<T> registry) { this.registry = registry; }

        @Override public Stream<Holder.Reference<T>> listElements() { return registry.holders(); }
        @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> id) { return registry.getHolder(id); }
    }
}
