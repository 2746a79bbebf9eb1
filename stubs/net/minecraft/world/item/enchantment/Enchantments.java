// Stand-in for Minecraft: keys of vanilla enchantments and the registry the server's registry access holds them in.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds the enchantment registry in code, giving each enchantment only its maximum level, whereas
 * the game loads enchantments from data packs with costs, slots and effects.
 */
public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");
    public static final ResourceKey<Enchantment> LUCK_OF_THE_SEA = key("luck_of_the_sea");
    public static final ResourceKey<Enchantment> LURE = key("lure");
    public static final ResourceKey<Enchantment> MENDING = key("mending");

    private Enchantments() {}

    private static ResourceKey<Enchantment> key(String id) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(id));
    }

    public static Registry<Enchantment> createRegistry() {
        Registry<Enchantment> registry = new Registry<>(Registries.ENCHANTMENT);
        Registry.register(registry, PROTECTION, new Enchantment(4));
        Registry.register(registry, SHARPNESS, new Enchantment(5));
        Registry.register(registry, EFFICIENCY, new Enchantment(5));
        Registry.register(registry, SILK_TOUCH, new Enchantment(1));
        Registry.register(registry, UNBREAKING, new Enchantment(3));
        Registry.register(registry, FORTUNE, new Enchantment(3));
        Registry.register(registry, LUCK_OF_THE_SEA, new Enchantment(3));
        Registry.register(registry, LURE, new Enchantment(3));
        Registry.register(registry, MENDING, new Enchantment(1));
        return registry;
    }
}
