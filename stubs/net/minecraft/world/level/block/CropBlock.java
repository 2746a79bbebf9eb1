// Stand-in for Minecraft: a farmland crop that ages from 0 to 7.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends BushBlock implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    private final Supplier<Item> produce;

    public CropBlock(Properties properties) {
        this(properties, null);
    }

    public CropBlock(Properties properties, Supplier<Item> produce) {
        super(properties);
        this.produce = produce;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    protected IntegerProperty getAgeProperty() { return AGE; }

    public int getMaxAge() { return 7; }

    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }

    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), Math.min(age, getMaxAge())); }

    @Override
    protected boolean mayPlaceOn(BlockState ground, BlockGetter level, BlockPos pos) {
        return ground.is(Blocks.FARMLAND);
    }

    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Growth here is a flat 1-in-3 roll per random tick with no light check. Minecraft needs a
        // raw brightness of at least 9 and sets the odds from the surrounding farmland and crops.
        if (!isMaxAge(state) && random.nextInt(3) == 0) level.setBlock(pos, getStateForAge(getAge(state) + 1), 2);
    }

    @Override
    public boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state) { return !isMaxAge(state); }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.setBlock(pos, getStateForAge(getAge(state) + 2 + random.nextInt(4)), 2);
    }

    @Override
    protected List<ItemStack> dropsFor(BlockState state, RandomSource random, ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        Item seed = asItem();
        if (!isMaxAge(state)) {
            drops.add(new ItemStack(seed));
        } else if (produce == null || produce.get() == seed) {
            drops.add(new ItemStack(seed, 2 + random.nextInt(3)));
        } else {
            drops.add(new ItemStack(produce.get()));
            drops.add(new ItemStack(seed, 1 + random.nextInt(3)));
        }
        return drops;
    }
}
