/*
 * Hides rain and snow in columns that lie inside a client-side HEAT_WAVE zone. At the start of
 * each precipitation render pass, the zone list for the current dimension is fetched once and kept
 * in a field. The wrapped per-column precipitation lookup then checks that list instead of
 * querying the zone store for every column.
 */
package com.fendavan.cobblemonfieldsurvival.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.fendavan.cobblemonfieldsurvival.client.ClientLocalWeatherZones;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses vanilla rain and snow rendering in columns covered by a local
 * HEAT_WAVE weather zone.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererPrecipitationMixin {

    /**
     * This list is empty by default and whenever no level is loaded, so in those cases the wrapper
     * always defers to the biome.
     */
    @Unique
    private List<ClientLocalWeatherZones.Zone> cfs$weatherSnapshot = List.of();

    @Inject(method = "renderSnowAndRain", at = @At("HEAD"))
    private void cfs$snapshotZones(LightTexture light, float partialTick,
            double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            cfs$weatherSnapshot = List.of();
            return;
        }
        String dimension = minecraft.level.dimension().location().toString();
        // beginRenderFrame is called for the dimension before renderFrame fetches the zones for
        // this pass.
        ClientLocalWeatherZones.beginRenderFrame(dimension);
        cfs$weatherSnapshot = ClientLocalWeatherZones.renderFrame(dimension);
    }

    // Answering NONE for a HEAT_WAVE column skips the precipitation drawn there.
    @WrapOperation(method = "renderSnowAndRain", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/biome/Biome;getPrecipitationAt(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/biome/Biome$Precipitation;"))
    private Biome.Precipitation cfs$suppressHeatWavePrecipitation(Biome biome, BlockPos pos,
            Operation<Biome.Precipitation> original) {
        // The first HEAT_WAVE zone containing the column's x and z wins, whatever the height; when
        // no such zone exists, the biome's own answer is returned.
        for (ClientLocalWeatherZones.Zone zone : cfs$weatherSnapshot) {
            if ("HEAT_WAVE".equals(zone.type()) && zone.containsColumn(pos.getX(), pos.getZ())) {
                return Biome.Precipitation.NONE;
            }
        }
        return original.call(biome, pos);
    }
}
