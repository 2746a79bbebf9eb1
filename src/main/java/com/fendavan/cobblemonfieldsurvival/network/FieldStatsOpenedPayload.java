/*
 * Carries no data and sends a signal to the server, which grants the FIELD_STATS_OPENED tutorial
 * advancement to the player who sent it. The grant runs as deferred work on the game thread.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import com.fendavan.cobblemonfieldsurvival.advancement.TutorialAdvancements;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client has observed the Field Survival stats surface being opened. */
public record FieldStatsOpenedPayload() implements CustomPacketPayload {
    public static final FieldStatsOpenedPayload INSTANCE = new FieldStatsOpenedPayload();
    public static final Type<FieldStatsOpenedPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "field_stats_opened"));
    /**
     * The unit codec writes no bytes and always decodes to INSTANCE; encoding checks equality with
     * INSTANCE, which any new instance of this field-less record passes.
     */
    public static final StreamCodec<ByteBuf, FieldStatsOpenedPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FieldStatsOpenedPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The grant is skipped when the context player is not a ServerPlayer, as on a client.
            if (context.player() instanceof ServerPlayer serverPlayer) {
                TutorialAdvancements.grant(serverPlayer, TutorialAdvancements.FIELD_STATS_OPENED);
            }
        });
    }
}
