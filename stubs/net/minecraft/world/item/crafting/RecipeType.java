// Stand-in for Minecraft: the kinds of recipe the mod looks up.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<SmeltingRecipe> SMELTING = simple("smelting");
    RecipeType<SmeltingRecipe> SMOKING = simple("smoking");
    RecipeType<SmeltingRecipe> CAMPFIRE_COOKING = simple("campfire_cooking");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() { return name; }
        };
    }
}
