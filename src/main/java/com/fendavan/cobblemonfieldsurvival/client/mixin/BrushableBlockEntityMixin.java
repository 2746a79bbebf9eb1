/*
 * Adds a player-dependent bonus to brushable blocks: brushing can advance faster, and a second
 * item can be rolled from the same loot table and dropped beside the normal content. The bonus
 * item is rolled when the loot is unpacked and held in a field until the content is dropped, when
 * it is spawned and cleared. Rolling therefore has to happen before dropping. The field is also
 * written to and read back from the block entity's saved data, so a save between the two steps
 * keeps the pending item.
 */
package com.fendavan.cobblemonfieldsurvival.client.mixin;

import com.fendavan.cobblemonfieldsurvival.field.ExcavationArchaeologyService;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BrushableBlockEntity.class)
public abstract class BrushableBlockEntityMixin {

    @Shadow
    private int brushCount;

    @Shadow
    private ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable;

    @Shadow
    private long lootTableSeed;

    @Shadow
    private Direction hitDirection;

    /**
     * Holds the rolled bonus item between unpacking and dropping; EMPTY means nothing is pending,
     * and both the roll and the drop steps test for that.
     */
    @Unique
    private ItemStack cfs$bonusLoot = ItemStack.EMPTY;

    @Inject(
            method = "brush",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/block/entity/BrushableBlockEntity;getCompletionState()I",
                     ordinal = 0,
                     shift = At.Shift.AFTER)
    )
    private void cfs$accelerateBrushing(long gameTime, Player player, Direction direction,
                                        CallbackInfoReturnable<Boolean> cir) {
        // Runs right after the first completion-state check in brush; the extra step is added only
        // while the count is below 9, so this increment by itself never lifts the count past 9.
        if (brushCount >= 9) return;
        if (ExcavationArchaeologyService.grantsExtraProgress(player)) {
            brushCount++;
        }
    }

    @Inject(method = "unpackLootTable", at = @At("HEAD"))
    private void cfs$rollBonusLoot(Player player, CallbackInfo ci) {
        BrushableBlockEntity self = (BrushableBlockEntity) (Object) this;
        if (lootTable == null) return;
        if (!(self.getLevel() instanceof ServerLevel serverLevel)) return;
        // A pending bonus is not rerolled, so unpacking more than once keeps the first item.
        if (!cfs$bonusLoot.isEmpty()) return;
        if (!ExcavationArchaeologyService.grantsExtraLoot(player)) return;

        LootTable table = serverLevel.getServer().reloadableRegistries().getLootTable(lootTable);
        LootParams params = new LootParams.Builder(serverLevel)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(self.getBlockPos()))
                .withLuck(player.getLuck())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .create(LootContextParamSets.CHEST);
        // XOR with a fixed constant gives a seed that differs from lootTableSeed yet stays the
        // same for this block, so the bonus roll is repeatable; only the first stack of the result
        // is kept, and an empty result leaves no bonus.
        ObjectArrayList<ItemStack> result = table.getRandomItems(params, lootTableSeed ^ 0x4346535F41524348L);
        if (!result.isEmpty()) {
            cfs$bonusLoot = result.getFirst().copy();
        }
    }

    @Inject(method = "dropContent", at = @At("TAIL"))
    private void cfs$dropBonusLoot(Player player, CallbackInfo ci) {
        BrushableBlockEntity self = (BrushableBlockEntity) (Object) this;
        if (cfs$bonusLoot.isEmpty()) return;
        if (!(self.getLevel() instanceof ServerLevel serverLevel)) return;

        // The item appears in the block next to the brushed face, or above the block when no face
        // was recorded, centred in that block and lifted by half an item's height, with no
        // starting motion.
        Direction direction = hitDirection == null ? Direction.UP : hitDirection;
        BlockPos dropPos = self.getBlockPos().relative(direction);
        ItemEntity item = new ItemEntity(serverLevel,
                dropPos.getX() + 0.5D,
                dropPos.getY() + 0.5D + (double) EntityType.ITEM.getHeight() / 2D,
                dropPos.getZ() + 0.5D,
                cfs$bonusLoot.copy());
        item.setDeltaMovement(Vec3.ZERO);
        serverLevel.addFreshEntity(item);
        // Clearing after spawning stops a later dropContent call from dropping the same item
        // again.
        cfs$bonusLoot = ItemStack.EMPTY;
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void cfs$saveBonusLoot(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Nothing is written when no bonus is pending, so blocks without one carry no extra key.
        if (!cfs$bonusLoot.isEmpty()) tag.put("cfs_bonus_loot", cfs$bonusLoot.save(registries));
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void cfs$loadBonusLoot(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // A missing key resets the field to EMPTY rather than keeping any earlier value.
        cfs$bonusLoot = tag.contains("cfs_bonus_loot")
                ? ItemStack.parseOptional(registries, tag.getCompound("cfs_bonus_loot"))
                : ItemStack.EMPTY;
    }

}
