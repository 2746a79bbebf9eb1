// Stand-in for Minecraft: suspicious sand/gravel; brushing it ten times unpacks its loot table and drops the find.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public class BrushableBlockEntity extends BlockEntity {
    private int brushCount;
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;
    private Direction hitDirection;
    private ItemStack item = ItemStack.EMPTY;

    public BrushableBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BRUSHABLE_BLOCK, pos, state);
    }


    public int getCompletionState() {
        if (brushCount == 0) return 0;
        if (brushCount < 3) return 1;
        return brushCount < 6 ? 2 : 3;
    }

    public boolean brush(long gameTime, Player player, Direction direction) {
        if (hitDirection == null) hitDirection = direction;
        if (!(level instanceof ServerLevel)) return false;
        unpackLootTable(player);
        int before = getCompletionState();
        brushCount++;
        if (brushCount >= 10) {
            dropContent(player);
            level.setBlock(worldPosition, Blocks.SAND.defaultBlockState(), 3);
            return true;
        }
        if (getCompletionState() != before) setChanged();
        return false;
    }

    public void unpackLootTable(Player player) {
        if (lootTable == null || !(level instanceof ServerLevel serverLevel)) return;
        LootTable table = serverLevel.getServer().reloadableRegistries().getLootTable(lootTable);
        LootParams params = new LootParams.Builder(serverLevel)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition))
                .withLuck(player.getLuck())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .create(LootContextParamSets.CHEST);
        var items = table.getRandomItems(params, lootTableSeed);
        item = items.isEmpty() ? ItemStack.EMPTY : items.get(0);
        lootTable = null;
        setChanged();
    }

    public void dropContent(Player player) {
        if (level == null || item.isEmpty()) return;
        Direction direction = hitDirection == null ? Direction.UP : hitDirection;
        BlockPos dropPos = worldPosition.relative(direction);
        ItemEntity entity = new ItemEntity(level, dropPos.getX() + 0.5D, dropPos.getY() + 0.5D, dropPos.getZ() + 0.5D, item.split(item.getCount()));
        entity.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(entity);
        item = ItemStack.EMPTY;
    }
}
