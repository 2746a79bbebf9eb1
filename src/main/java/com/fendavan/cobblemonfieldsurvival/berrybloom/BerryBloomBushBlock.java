/*
 * Defines a bush block that can be placed only on the growable-soils tag, creates a
 * BerryBloomBlockEntity for each placed bush, and routes server-side ticking and harvesting to
 * that entity. Client and server both report success for a use, but only the server calls harvest.
 */
package com.fendavan.cobblemonfieldsurvival.berrybloom;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The bush Berry Bloom grows. Its block entity counts the harvests left and the expiry; the bush
 * is ticked on the server only, and a player's use harvests it.
 */
public final class BerryBloomBushBlock extends BushBlock implements EntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties, which is the only thing the constructor
     * takes.
     */
    public static final MapCodec<BerryBloomBushBlock> CODEC = simpleCodec(BerryBloomBushBlock::new);
    private static final TagKey<Block> GROWABLE_SOILS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "bush_growable_soils"));

    public BerryBloomBushBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<BerryBloomBushBlock> codec() {
        return CODEC;
    }

    /** The same soils Berry Bloom checks before it plants the bush. */
    @Override
    protected boolean mayPlaceOn(BlockState ground, BlockGetter level, BlockPos pos) {
        // Only the tag decides placement, so any block in
        // cobblemonfieldsurvival:bush_growable_soils qualifies as ground.
        return ground.is(GROWABLE_SOILS);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BerryBloomBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client, so the entity ticks only on the server; the casts rely
        // on the entity being the BerryBloomBlockEntity that newBlockEntity creates.
        return level.isClientSide ? null
                : (tickLevel, pos, tickState, entity) -> BerryBloomBlockEntity.tick((ServerLevel) tickLevel, pos, tickState, (BerryBloomBlockEntity) entity);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Harvest runs only on the server, and only when the block entity at pos is present and of
        // this type.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof BerryBloomBlockEntity bush) {
            bush.harvest(server);
        }
        // Returns SUCCESS on the client, so the hand swings, and CONSUME on the server, whether or
        // not anything was harvested.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
