/*
 * Listens for entity block placements and records them in PlacedDiscoveryBlockData. Blocks in the
 * logs tag go into the log set. Blocks whose registry id TunnelDiscoveryLootTable.eligibleHost
 * accepts go into the stone set, and one block can go into both. The static helpers pass consume
 * and lookup calls to the same store.
 */
package com.fendavan.cobblemonfieldsurvival;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class PlacedDiscoveryBlockTracker {
    @SubscribeEvent
    public void onPlaced(final BlockEvent.EntityPlaceEvent event) {
        // The store needs a ServerLevel, so placements in any other level type are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (event.getPlacedBlock().is(BlockTags.LOGS)) {
            PlacedDiscoveryBlockData.markLog(level, event.getPos());
        }
        final String id = BuiltInRegistries.BLOCK.getKey(event.getPlacedBlock().getBlock()).toString();
        if (TunnelDiscoveryLootTable.eligibleHost(id)) {
            PlacedDiscoveryBlockData.markStone(level, event.getPos());
        }
    }

    public static boolean consumePlaced(final ServerLevel level, final BlockPos pos) {
        return PlacedDiscoveryBlockData.consumeStone(level, pos);
    }

    public static boolean consumePlacedLog(final ServerLevel level, final BlockPos pos) {
        return PlacedDiscoveryBlockData.consumeLog(level, pos);
    }

    public static boolean isPlacedLog(final ServerLevel level, final BlockPos pos) {
        return PlacedDiscoveryBlockData.isPlacedLog(level, pos);
    }
}
