/*
 * Gates campfire cooking on the cooking role: at the head of CampfireBlockEntity.cookTick it asks
 * OrdinaryProcessingSupport.permit about this position and cancels the call when permission is
 * refused, so items on the campfire gain no cooking progress that tick.
 */
package com.fendavan.cobblemonfieldsurvival.mixin;

import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.processing.OrdinaryProcessingSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CampfireBlockEntity.class)
abstract class CampfireProcessingMixin {
    @Inject(method = "cookTick", at = @At("HEAD"), cancellable = true)
    private static void cfs$processing(Level level, BlockPos pos, BlockState state,
                                       CampfireBlockEntity campfire, CallbackInfo ci) {
        // Any level that is not a ServerLevel skips the check and cooks unchanged.
        if (level instanceof ServerLevel server
                && !OrdinaryProcessingSupport.permit(server, pos, FieldRole.COOKING)) {
            ci.cancel();
        }
    }
}
