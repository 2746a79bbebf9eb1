/*
 * Carries a feeding result (a Pokémon name, two text lines, stamina, its maximum and a duration in
 * ticks). It calls a client overlay's static show method, found by name through
 * ClientPayloadReflection. The codecs bound text length, but the numbers are cleaned only in
 * handle, just before the call.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FeedFeedbackPayload(String pokemon, String first, String second, double stamina,
                                  double maximum, int durationTicks) implements CustomPacketPayload {
    public static final Type<FeedFeedbackPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "feed_feedback"));
    /**
     * Fields go on the wire in this list's order, and the decoder rebuilds them in the same order
     * through the canonical constructor.
     */
    public static final StreamCodec<ByteBuf, FeedFeedbackPayload> STREAM_CODEC = StreamCodec.composite(
            FieldPayloadCodecs.DISPLAY_NAME, FeedFeedbackPayload::pokemon,
            FieldPayloadCodecs.DISPLAY_LINE, FeedFeedbackPayload::first,
            FieldPayloadCodecs.DISPLAY_LINE, FeedFeedbackPayload::second,
            ByteBufCodecs.DOUBLE, FeedFeedbackPayload::stamina,
            ByteBufCodecs.DOUBLE, FeedFeedbackPayload::maximum,
            ByteBufCodecs.VAR_INT, FeedFeedbackPayload::durationTicks,
            FeedFeedbackPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(FeedFeedbackPayload payload, IPayloadContext context) {
        // Values are cleaned on receipt: NaN or -3.0 stamina becomes 0.0, and 5000 ticks becomes
        // 1200; the record itself keeps the raw values.
        context.enqueueWork(() -> ClientPayloadReflection.invoke(
                "com.fendavan.cobblemonfieldsurvival.client.FeedFeedbackOverlay",
                "show",
                new Class<?>[]{String.class, String.class, String.class, double.class, double.class, int.class},
                payload.pokemon, payload.first, payload.second,
                FieldPayloadCodecs.finiteNonNegative(payload.stamina),
                FieldPayloadCodecs.finiteNonNegative(payload.maximum),
                FieldPayloadCodecs.duration(payload.durationTicks)));
    }
}
