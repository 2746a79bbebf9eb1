// Stand-in for Minecraft: the kinds of loot roll the mod makes.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet(
            Set.of(LootContextParams.ORIGIN), Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY));
    public static final LootContextParamSet FISHING = new LootContextParamSet(
            Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL), Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL, LootContextParams.THIS_ENTITY));
    public static final LootContextParamSet ARCHAEOLOGY = new LootContextParamSet(
            Set.of(LootContextParams.ORIGIN), Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY, LootContextParams.TOOL));
    /**
     * Minecraft's block set also allows an explosion radius; a roll passing one fails here.
     */
    public static final LootContextParamSet BLOCK = new LootContextParamSet(
            Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL),
            Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL, LootContextParams.THIS_ENTITY, LootContextParams.BLOCK_ENTITY));

    private LootContextParamSets() {}
}
