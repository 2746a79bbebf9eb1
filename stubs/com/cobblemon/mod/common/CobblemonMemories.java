// Stand-in for Cobblemon: the brain memories Cobblemon adds (sleep state).
package com.cobblemon.mod.common;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public final class CobblemonMemories {
    public static final MemoryModuleType<Boolean> POKEMON_SLEEPING = new MemoryModuleType<>("cobblemon:pokemon_sleeping");
    public static final MemoryModuleType<Boolean> POKEMON_DROWSY = new MemoryModuleType<>("cobblemon:pokemon_drowsy");

    private CobblemonMemories() {}
}
