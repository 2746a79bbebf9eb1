/*
 * Sends a configuration snapshot as one string and installs it through
 * FieldProgressionConfig.installNetworkSnapshot as deferred work on the game thread.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FieldConfigPayload(String snapshot) implements CustomPacketPayload {
    public static final Type<FieldConfigPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "field_config"));
    /**
     * Both directions cap the string at 65535 chars; writeUtf throws for a longer snapshot and
     * readUtf rejects longer input, so a config past that size cannot be sent this way.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FieldConfigPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeUtf(payload.snapshot, 65535),
            buffer -> new FieldConfigPayload(buffer.readUtf(65535)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FieldConfigPayload payload, IPayloadContext context) {
        // The text is passed through untouched; its format and parsing belong to
        // installNetworkSnapshot.
        context.enqueueWork(() -> FieldProgressionConfig.installNetworkSnapshot(payload.snapshot));
    }
}
