/*
 * Gates brewing stand ticking on the alchemy role: at the head of
 * BrewingStandBlockEntity.serverTick it asks OrdinaryProcessingSupport.permit about this position
 * and cancels the whole tick when permission is refused, so fuel and brewing progress do not
 * advance that tick.
 */
package com.fendavan.cobblemonfieldsurvival.mixin;

import com.fendavan.cobblemonfieldsurvival.field.FieldRole;
import com.fendavan.cobblemonfieldsurvival.processing.OrdinaryProcessingSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BrewingStandBlockEntity.class)
abstract class BrewingProcessingMixin {
    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private static void cfs$processing(Level level, BlockPos pos, BlockState state,
                                       BrewingStandBlockEntity stand, CallbackInfo ci) {
        // Any level that is not a ServerLevel skips the check and ticks unchanged.
        if (level instanceof ServerLevel server
                && !OrdinaryProcessingSupport.permit(server, pos, FieldRole.ALCHEMY)) {
            ci.cancel();
        }
    }
}
