// Stand-in for Minecraft: the vanilla potions the mod uses, registered by id.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Each potion holds only its id, with none of the game's effects.
 */
public final class Potions {
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> MUNDANE = register("mundane");
    public static final Holder<Potion> THICK = register("thick");
    public static final Holder<Potion> AWKWARD = register("awkward");
    public static final Holder<Potion> POISON = register("poison");
    public static final Holder<Potion> HEALING = register("healing");

    private Potions() {}

    private static Holder<Potion> register(String id) {
        return BuiltInRegistries.POTION.register(ResourceLocation.withDefaultNamespace(id), new Potion(id));
    }
}
