// Stand-in for Minecraft: a brewing stand (three bottles, ingredient, fuel) that brews over 400 ticks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BrewingStandBlockEntity extends BlockEntity {
    public static final int INGREDIENT_SLOT = 3;
    public static final int FUEL_SLOT = 4;

    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private int brewTime;
    private int fuel;
    private int brewsCompleted;

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BREWING_STAND, pos, state);
    }

    public NonNullList<ItemStack> getItems() { return items; }

    public int getBrewTime() { return brewTime; }

    private boolean canBrew() {
        if (items.get(INGREDIENT_SLOT).isEmpty()) return false;
        for (int i = 0; i < 3; i++) if (!items.get(i).isEmpty()) return true;
        return false;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        ItemStack fuelStack = stand.items.get(FUEL_SLOT);
        if (stand.fuel <= 0 && fuelStack.is(Items.BLAZE_POWDER)) {
            stand.fuel = 20;
            fuelStack.shrink(1);
            stand.setChanged();
        }
        if (stand.brewTime > 0) {
            stand.brewTime--;
            if (!stand.canBrew()) {
                stand.brewTime = 0;
            } else if (stand.brewTime == 0) {
                stand.items.get(INGREDIENT_SLOT).shrink(1);
                stand.brewsCompleted++;
            }
            stand.setChanged();
        } else if (stand.canBrew() && stand.fuel > 0) {
            stand.fuel--;
            stand.brewTime = 400;
            stand.setChanged();
        }
    }
}
