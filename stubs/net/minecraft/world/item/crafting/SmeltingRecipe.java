// Stand-in for Minecraft: a cooking recipe (furnace, smoker or campfire): one ingredient to one result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Serves all three cooking types with one exact item and no experience; the game uses separate
 * classes.
 */
public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    private final RecipeType<?> type;
    private final Item ingredient;
    private final ItemStack result;
    private final int cookingTime;

    public SmeltingRecipe(RecipeType<?> type, Item ingredient, ItemStack result, int cookingTime) {
        this.type = type;
        this.ingredient = ingredient;
        this.result = result;
        this.cookingTime = cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) { return input.item().is(ingredient); }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override
    public RecipeType<?> getType() { return type; }

    public int getCookingTime() { return cookingTime; }
}
