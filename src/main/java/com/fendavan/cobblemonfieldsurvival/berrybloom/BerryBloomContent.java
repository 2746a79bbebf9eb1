/*
 * Holds the suppliers for the bloom's block-entity type and berry item. bind must run first; until
 * then entityType and berries throw IllegalStateException, and after it they call their supplier
 * on each use.
 */
package com.fendavan.cobblemonfieldsurvival.berrybloom;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BerryBloomContent {
    private static Supplier<BlockEntityType<BerryBloomBlockEntity>> entityType;
    private static Supplier<Item> berryItem;

    private BerryBloomContent() {}

    public static synchronized void bind(Supplier<BlockEntityType<BerryBloomBlockEntity>> type, Supplier<Item> berries) {
        // Null suppliers fail here with NullPointerException instead of at first lookup.
        entityType = Objects.requireNonNull(type);
        berryItem = Objects.requireNonNull(berries);
    }

    public static BlockEntityType<BerryBloomBlockEntity> entityType() {
        if (entityType == null) throw new IllegalStateException("Berry Bloom content is not registered");
        return entityType.get();
    }

    public static Item berries() {
        if (berryItem == null) throw new IllegalStateException("Berry Bloom berries are not registered");
        return berryItem.get();
    }
}
