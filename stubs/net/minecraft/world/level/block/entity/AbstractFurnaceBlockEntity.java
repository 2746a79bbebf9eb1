// Stand-in for Minecraft: a furnace-like block entity (input, fuel, result) cooking by its recipe type.
package net.minecraft.world.level.block.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    protected final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    private final RecipeType<SmeltingRecipe> recipeType;
    int litTime;
    int cookingProgress;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<SmeltingRecipe> recipeType) {
        super(type, pos, state);
        this.recipeType = recipeType;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        ItemStack input = furnace.items.get(0);
        SingleRecipeInput recipeInput = new SingleRecipeInput(input);
        Optional<RecipeHolder<SmeltingRecipe>> recipe = input.isEmpty() ? Optional.empty()
                : level.getRecipeManager().getRecipeFor(furnace.recipeType, recipeInput, level);
        if (furnace.litTime > 0) furnace.litTime--;
        if (recipe.isEmpty()) {
            furnace.cookingProgress = 0;
            return;
        }
        ItemStack fuel = furnace.items.get(1);
        // Only coal and sticks count as fuel here, burning for 1600 and 100 ticks. Minecraft reads
        // burn times for many more items from its fuel table.
        if (furnace.litTime <= 0 && (fuel.is(Items.COAL) || fuel.is(Items.STICK))) {
            furnace.litTime = fuel.is(Items.COAL) ? 1600 : 100;
            fuel.shrink(1);
        }
        if (furnace.litTime <= 0) {
            furnace.cookingProgress = Math.max(0, furnace.cookingProgress - 2);
            return;
        }
        ItemStack result = recipe.get().value().assemble(recipeInput, level.registryAccess());
        ItemStack output = furnace.items.get(2);
        // When the output slot cannot take the result, this stub keeps cookingProgress, whereas
        // Minecraft resets it to 0.
        if (!output.isEmpty() && (!ItemStack.isSameItemSameComponents(output, result) || output.getCount() >= output.getMaxStackSize())) return;
        if (++furnace.cookingProgress >= recipe.get().value().getCookingTime()) {
            furnace.cookingProgress = 0;
            input.shrink(1);
            if (output.isEmpty()) furnace.items.set(2, result);
            else output.grow(result.getCount());
        }
        furnace.setChanged();
    }
}
