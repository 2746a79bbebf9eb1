// Stand-in for Minecraft: access to all registries (the built-in ones plus those the host adds).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

    public RegistryAccess() {
        registries.putAll(BuiltInRegistries.all());
        add(net.minecraft.world.item.enchantment.Enchantments.createRegistry());
        add(net.minecraft.world.level.storage.loot.BuiltInLootTables.createRegistry());
        // Data-driven registries the host fills itself (empty until it does).
        add(new Registry<>(net.minecraft.core.registries.Registries.STRUCTURE));
    }

    /**
     * Vanilla RegistryAccess has no way to add registries; here a registry with an existing key
     * replaces the earlier one.
     */
    public void add(Registry<?> registry) {
        registries.put(registry.key().location(), registry);
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) registries.get(key.location()));
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
    }

    @Override
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }
}
