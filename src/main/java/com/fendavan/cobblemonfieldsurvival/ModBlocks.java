/*
 * Declares the berry bloom bush block and its block entity type through deferred registers;
 * register gives the berry bloom content lazy suppliers for the entity type and berry item, then
 * hooks both registers onto the mod event bus.
 */
package com.fendavan.cobblemonfieldsurvival;

import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomBlockEntity;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomBushBlock;
import com.fendavan.cobblemonfieldsurvival.berrybloom.BerryBloomContent;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("cobblemonfieldsurvival");
    /**
     * Copies the sweet berry bush's properties, then drops its loot table and collision and
     * enables random ticks.
     */
    public static final DeferredBlock<BerryBloomBushBlock> BERRY_BLOOM_BUSH = BLOCKS.register("berry_bloom_bush",
            () -> new BerryBloomBushBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SWEET_BERRY_BUSH)
                    .noLootTable().noCollission().randomTicks()));
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "cobblemonfieldsurvival");
    /**
     * The supplier calls BERRY_BLOOM_BUSH.get(), which only resolves once the block is registered,
     * so it must stay lazy.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BerryBloomBlockEntity>> BERRY_BLOOM_ENTITY =
            ENTITIES.register("berry_bloom_bush", () -> new BlockEntityType<>(BerryBloomBlockEntity::new,
                    Set.of(BERRY_BLOOM_BUSH.get()), null));

    private ModBlocks() {}

    public static void register(IEventBus bus) {
        // Method references are passed instead of values because neither holder is filled until
        // the registers run.
        BerryBloomContent.bind(BERRY_BLOOM_ENTITY::get, ModItems.SURVIVAL_SWEET_BERRIES::get);
        BLOCKS.register(bus);
        ENTITIES.register(bus);
    }
}
