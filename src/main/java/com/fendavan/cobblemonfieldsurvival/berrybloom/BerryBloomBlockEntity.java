/*
 * Tracks a placed berry bloom's remaining harvests, berries per harvest and absolute expiry game
 * time. initialize seeds these from a BerryBloomConfig, harvest counts down through
 * BerryBloomHarvestState, drops the berries and removes the block at zero, and tick removes the
 * block once it has expired. All three fields persist under matching NBT keys.
 */
package com.fendavan.cobblemonfieldsurvival.berrybloom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BerryBloomBlockEntity extends BlockEntity {
    private int remaining = 3;
    private int berriesPerHarvest = 2;
    private long expiresAt;

    public BerryBloomBlockEntity(BlockPos pos, BlockState state) { super(BerryBloomContent.entityType(), pos, state); }

    public boolean initialize(BerryBloomConfig cfg, long now) {
        remaining = cfg.harvests();
        berriesPerHarvest = cfg.berriesPerHarvest();
        // now must be the level's game time for tick's comparison to hold; e.g. now 5000 plus a
        // lifetime of 12000 expires at 17000.
        expiresAt = now + cfg.lifetimeTicks();
        setChanged(); return true;
    }

    public boolean harvest(ServerLevel level) {
        var harvest = new BerryBloomHarvestState(remaining, berriesPerHarvest).harvest();
        // E.g. 3 remaining at 2 each yields 2 berries and leaves 2; a zero on either side yields
        // nothing, so the block is left untouched.
        if (harvest.berries() <= 0) return false;
        remaining = harvest.state().remaining();
        setChanged();
        var stack = new ItemStack(BerryBloomContent.berries(), harvest.berries());
        level.addFreshEntity(new ItemEntity(level, worldPosition.getX()+.5, worldPosition.getY()+.45, worldPosition.getZ()+.5, stack));
        level.levelEvent(2001, worldPosition, Block.getId(getBlockState()));
        if (remaining == 0) level.removeBlock(worldPosition, false);
        return true;
    }

    public static void tick(ServerLevel level, BlockPos pos, BlockState state, BerryBloomBlockEntity be) {
        // An expiresAt of 0, as before initialize runs, never expires.
        if (be.expiresAt > 0 && level.getGameTime() >= be.expiresAt) level.removeBlock(pos, false);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider); tag.putInt("Remaining", remaining); tag.putInt("PerHarvest", berriesPerHarvest); tag.putLong("ExpiresAt", expiresAt);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider); remaining = tag.getInt("Remaining"); berriesPerHarvest = tag.getInt("PerHarvest"); expiresAt = tag.getLong("ExpiresAt");
    }
}
