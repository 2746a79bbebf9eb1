// Stand-in for Traveler's Backpack: an upgrade the backpack ticks every getTickRate() ticks.
package com.tiviacz.travelersbackpack.inventory.upgrades;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface ITickableUpgrade {
    int getTickRate();

    void tick(Player player, Level level, BlockPos pos, int currentTick);
}
