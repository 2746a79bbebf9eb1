/*
 * Hooks PokemonEntity visibility tracking so the owner keeps receiving the entity while
 * SurvivalActionBridge reports it as holding a movement-locked field job.
 */
package com.fendavan.cobblemonfieldsurvival.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.fendavan.cobblemonfieldsurvival.SurvivalActionBridge;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PokemonEntity.class, remap = false)
abstract class PokemonEntityFieldJobMixin {
    /** Skips stopSeenByPlayer for the owner while this Pokemon holds a movement-locked field job. */
    @Inject(method = "stopSeenByPlayer", at = @At("HEAD"), cancellable = true)
    private void cobblemonfieldsurvival$keepActiveWorkerLoaded(ServerPlayer player, CallbackInfo ci) {
        PokemonEntity self = (PokemonEntity) (Object) this;
        // Pokémon with no owner, and any player other than the owner, never match, so the normal
        // untracking runs for them.
        if (self.getOwnerUUID() != null && self.getOwnerUUID().equals(player.getUUID())
                && SurvivalActionBridge.isMovementLockedFieldJob(self.getUUID())) {
            ci.cancel();
        }
    }
}
