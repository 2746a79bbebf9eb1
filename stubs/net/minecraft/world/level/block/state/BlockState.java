// Stand-in for Minecraft: a block with values for its properties (value-based, immutable).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }

    public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(block); }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }

    public boolean isAir() { return block.properties().isAir(); }

    public boolean canBeReplaced() { return block.properties().isReplaceable() || isAir(); }

    public boolean canSurvive(Level level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    /**
     * Ignores level and pos and gives only a full cube or nothing, unlike Minecraft, which returns
     * the block's own collision shape, so slabs or fences differ here.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollision() ? Shapes.block() : Shapes.empty();
    }

    /**
     * Ignores the face and position, unlike Minecraft, which checks whether that face's support
     * shape is full, so partial blocks can differ here.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return block.properties().hasCollision() && block.properties().isFullBlock();
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().destroyTime(); }

    public FluidState getFluidState() { return block.getFluidState(this); }

    public SoundType getSoundType() { return block.properties().soundType(); }


    public boolean hasBlockEntity() { return block instanceof EntityBlock; }

    public boolean isRandomlyTicking() { return block.properties().isRandomlyTicking(); }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { block.randomTick(this, level, pos, random); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(value);
    }

    /**
     * Builds a new instance on each call, while Minecraft returns one shared instance per
     * combination of values, so compare states here with equals.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return 31 * System.identityHashCode(block) + values.hashCode(); }

    @Override
    public String toString() {
        if (values.isEmpty()) return "Block{" + block + "}";
        StringBuilder sb = new StringBuilder("Block{" + block + "}[");
        boolean first = true;
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            if (!first) sb.append(',');
            sb.append(e.getKey().getName()).append('=').append(e.getValue());
            first = false;
        }
        return sb.append(']').toString();
    }
}
