// Stand-in for Minecraft: a block type; its states, drops, item and survival rule.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : stateDefinition.getProperties()) values.put(property, property.getPossibleValues().iterator().next());
        defaultState = new BlockState(this, values);
    }

    protected MapCodec<? extends Block> codec() { return CODEC; }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    @Override
    public Item asItem() {
        Items.AIR.getClass();
        return Item.BY_BLOCK.getOrDefault(this, Items.AIR);
    }

    public boolean canSurvive(BlockState state, Level level, BlockPos pos) { return true; }

    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /**
     * Drops the block's own item once, or nothing; Minecraft rolls the block's loot table instead.
     */
    protected List<ItemStack> dropsFor(BlockState state, RandomSource random, ItemStack tool) {
        Item item = asItem();
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (state.isAir() || state.getBlock().properties().isLootless()) return new ArrayList<>();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack stack : state.getBlock().dropsFor(state, level.getRandom(), tool == null ? ItemStack.EMPTY : tool)) drops.add(stack.copy());
        return drops;
    }

    /**
     * Ignores the doTileDrops game rule, which Minecraft checks before dropping anything.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        double x = pos.getX() + 0.25D + level.getRandom().nextDouble() * 0.5D;
        double y = pos.getY() + 0.25D + level.getRandom().nextDouble() * 0.5D;
        double z = pos.getZ() + 0.25D + level.getRandom().nextDouble() * 0.5D;
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }

    /**
     * Ids are handed out lazily in the order states are first asked for, air being 0; Minecraft
     * numbers every registered state in a fixed registry order.
     */
    public static synchronized int getId(BlockState state) {
        if (state == null) return 0;
        if (STATE_IDS.isEmpty()) STATE_IDS.add(Blocks.AIR.defaultBlockState());
        int id = STATE_IDS.indexOf(state);
        if (id >= 0) return id;
        STATE_IDS.add(state);
        return STATE_IDS.size() - 1;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
