// Stand-in for Minecraft: the recipes of a server, with the vanilla cooking recipes built in.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Builds a fixed recipe list in the constructor rather than loading data packs as the game does;
 * lookups scan the list in insertion order and return the first match of the asked type.
 */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public RecipeManager() {
        food(Items.BEEF, Items.COOKED_BEEF);
        food(Items.CHICKEN, Items.COOKED_CHICKEN);
        food(Items.PORKCHOP, Items.COOKED_PORKCHOP);
        food(Items.MUTTON, Items.COOKED_MUTTON);
        food(Items.RABBIT, Items.COOKED_RABBIT);
        food(Items.COD, Items.COOKED_COD);
        food(Items.SALMON, Items.COOKED_SALMON);
        food(Items.POTATO, Items.BAKED_POTATO);
        food(Items.KELP, Items.DRIED_KELP);
        add("iron_ingot_from_smelting_raw_iron", new SmeltingRecipe(RecipeType.SMELTING, Items.RAW_IRON, new ItemStack(Items.IRON_INGOT), 200));
        add("gold_ingot_from_smelting_raw_gold", new SmeltingRecipe(RecipeType.SMELTING, Items.RAW_GOLD, new ItemStack(Items.GOLD_INGOT), 200));
        add("copper_ingot_from_smelting_raw_copper", new SmeltingRecipe(RecipeType.SMELTING, Items.RAW_COPPER, new ItemStack(Items.COPPER_INGOT), 200));
        add("glass", new SmeltingRecipe(RecipeType.SMELTING, Items.SAND, new ItemStack(Items.GLASS), 200));
    }

    private void food(Item raw, Item cooked) {
        String name = cooked.toString().replace("minecraft:", "");
        add(name, new SmeltingRecipe(RecipeType.SMELTING, raw, new ItemStack(cooked), 200));
        add(name + "_from_smoking", new SmeltingRecipe(RecipeType.SMOKING, raw, new ItemStack(cooked), 100));
        add(name + "_from_campfire_cooking", new SmeltingRecipe(RecipeType.CAMPFIRE_COOKING, raw, new ItemStack(cooked), 600));
    }

    public void add(String id, Recipe<?> recipe) {
        recipes.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id), recipe));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() != type) continue;
            T recipe = (T) holder.value();
            if (recipe.matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }

}
