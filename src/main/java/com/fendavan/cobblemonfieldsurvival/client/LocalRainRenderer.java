/*
 * Draws scrolling rain sheets around the camera at the after-weather render stage, for block
 * columns that lie inside a StormCall zone and inside no heat-wave zone. Each qualifying column
 * gets one camera-facing quad using the vanilla rain texture. The quad spans a height band around
 * the camera and fades toward the edge of the scan radius. Zone data comes from
 * ClientLocalWeatherZones, and both exits taken after renderFrame call endRenderFrame.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Client rain columns for StormCall zones, suppressed inside heat waves. */
public final class LocalRainRenderer {
    private static final ResourceLocation RAIN =
            ResourceLocation.withDefaultNamespace("textures/environment/rain.png");
    private static final int RADIUS = 10;
    /**
     * Per-cell unit vectors for a 32×32 grid centred on cell (16,16), each perpendicular to that
     * cell's offset from the centre; they turn a column's quad to face the camera.
     */
    private static final float[] SIZE_X = new float[32 * 32];
    private static final float[] SIZE_Z = new float[32 * 32];

    static {
        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
                float dx = x - 16;
                float dz = z - 16;
                float size = Mth.sqrt(dx * dx + dz * dz);
                // (-dz, dx)/size rotates the outward offset by 90°: dx=3, dz=4 gives size 5,
                // SIZE_X -0.8 and SIZE_Z 0.6. The centre cell stores zero, so the camera's own
                // column collapses to a zero-width quad.
                SIZE_X[(z << 5) | x] = size == 0 ? 0 : -dz / size;
                SIZE_Z[(z << 5) | x] = size == 0 ? 0 : dx / size;
            }
        }
    }

    private LocalRainRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing happens only once per frame, at the
        // after-weather stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        String dimension = client.level.dimension().location().toString();
        // A non-empty or empty result both lead to endRenderFrame, here or at the end of the
        // method.
        List<ClientLocalWeatherZones.Zone> zones = ClientLocalWeatherZones.renderFrame(dimension);
        if (zones.isEmpty()) {
            ClientLocalWeatherZones.endRenderFrame();
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        double camX = camera.x;
        double camY = camera.y;
        double camZ = camera.z;
        int cx = Mth.floor(camX);
        int cy = Mth.floor(camY);
        int cz = Mth.floor(camZ);
        // Fancy graphics scans 10 blocks each way (21×21 columns); otherwise 5 (11×11).
        int radius = Minecraft.useFancyGraphics() ? RADIUS : RADIUS / 2;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        client.gameRenderer.lightTexture().turnOnLightLayer();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(Minecraft.useShaderTransparency());
        RenderSystem.setShader(GameRenderer::getParticleShader);
        RenderSystem.setShaderTexture(0, RAIN);
        BufferBuilder builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Masking to 17 bits (0..131071) keeps the counter small, so the float scroll maths below
        // stays precise.
        int tick = event.getRenderTick() & 0x1FFFF;
        int columns = 0;

        for (int z = cz - radius; z <= cz + radius; z++) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                boolean storm = false;
                boolean heat = false;
                for (ClientLocalWeatherZones.Zone zone : zones) {
                    // A column may sit in several zones; any containing heat-wave zone cancels any
                    // containing StormCall zone through the check below.
                    if (!zone.containsColumn(x, z)) continue;
                    if ("STORMCALL".equals(zone.type())) storm = true;
                    else if ("HEAT_WAVE".equals(zone.type())) heat = true;
                }
                if (!storm || heat) continue;
                // Maps back into the 32×32 tables with the camera column at (16,16); a radius of
                // at most 10 keeps each axis within 6..26.
                int offset = ((z - cz + 16) * 32) + (x - cx + 16);
                // Halving the unit vector makes the quad one block wide, centred on the column.
                double sizeX = SIZE_X[offset] * 0.5D;
                double sizeZ = SIZE_Z[offset] * 0.5D;
                int surface = client.level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING, x, z);
                // Camera y 70, radius 10 and surface 64 give a band of 64..80; the floor never
                // goes below the surface.
                int bottom = Math.max(cy - radius, surface);
                int top = Math.max(cy + radius, surface);
                // When the surface is at or above the band's top, both ends clamp to the surface
                // and the column is skipped.
                if (bottom == top) continue;
                // Seeded from the column coordinates, so each column keeps the same fall speed
                // from frame to frame.
                RandomSource random = RandomSource.create(x * x * 3121
                        + x * 45238971 ^ z * z * 418711 + z * 13761);
                // Phase 0..255 from the column coordinates staggers where each column's scroll
                // starts.
                int phase = (x * x * 3121 + x * 45238971
                        + z * z * 418711 + z * 13761) & 0xFF;
                // Speed lies in [3, 4).
                float speed = 3 + random.nextFloat();
                // V offset that grows more negative with time, wrapped by % 32: tick 64, phase 0,
                // partial 0 and speed 3.5 give -(64/32)*3.5 = -7.
                float uv = -((float) (tick + phase) + partialTick) / 32 * speed % 32;
                double farX = x + 0.5D - camX;
                double farZ = z + 0.5D - camZ;
                // Distance is measured in units of the radius; alpha is 0.85 at the camera and
                // 0.425 at distance 1, falling further toward the corners of the square.
                float distance = (float) Math.sqrt(farX * farX + farZ * farZ) / radius;
                float alpha = ((1 - distance * distance) * 0.5F + 0.5F) * 0.85F;
                // Light is sampled in the column at camera height, or at the surface when that is
                // higher.
                mutable.set(x, Math.max(surface, cy), z);
                int light = LevelRenderer.getLightColor(client.level, mutable);
                columns++;
                // Positions are camera-relative. Top vertices take V from bottom*0.25 and bottom
                // vertices from top*0.25, so the texture repeats every four blocks of height.
                builder.addVertex((float) (x - camX - sizeX + 0.5D), (float) (top - camY),
                        (float) (z - camZ - sizeZ + 0.5D)).setUv(0, bottom * 0.25F + uv)
                        .setColor(1F, 1F, 1F, alpha).setLight(light);
                builder.addVertex((float) (x - camX + sizeX + 0.5D), (float) (top - camY),
                        (float) (z - camZ + sizeZ + 0.5D)).setUv(1, bottom * 0.25F + uv)
                        .setColor(1F, 1F, 1F, alpha).setLight(light);
                builder.addVertex((float) (x - camX + sizeX + 0.5D), (float) (bottom - camY),
                        (float) (z - camZ + sizeZ + 0.5D)).setUv(1, top * 0.25F + uv)
                        .setColor(1F, 1F, 1F, alpha).setLight(light);
                builder.addVertex((float) (x - camX - sizeX + 0.5D), (float) (bottom - camY),
                        (float) (z - camZ - sizeZ + 0.5D)).setUv(0, top * 0.25F + uv)
                        .setColor(1F, 1F, 1F, alpha).setLight(light);
            }
        }
        // buildOrThrow runs only when quads were added; an empty builder is still finished,
        // without drawing.
        if (columns > 0) BufferUploader.drawWithShader(builder.buildOrThrow());
        else builder.build();
        // Restores the cull, blend and light-layer state changed above.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        client.gameRenderer.lightTexture().turnOffLightLayer();
        ClientLocalWeatherZones.endRenderFrame();
    }
}
