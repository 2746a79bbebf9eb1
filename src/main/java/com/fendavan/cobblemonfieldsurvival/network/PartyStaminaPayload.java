/*
 * Sends the party's stamina state as one preformatted string and passes it unchanged to a client
 * overlay's static update method, found by name through ClientPayloadReflection.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PartyStaminaPayload(String entries) implements CustomPacketPayload {
    public static final Type<PartyStaminaPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "party_stamina"));
    /**
     * The PARTY_SNAPSHOT codec allows at most 4096 chars; a longer party string fails to encode,
     * so the sender must keep its text within that limit.
     */
    public static final StreamCodec<ByteBuf, PartyStaminaPayload> STREAM_CODEC = StreamCodec.composite(
            FieldPayloadCodecs.PARTY_SNAPSHOT, PartyStaminaPayload::entries, PartyStaminaPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PartyStaminaPayload payload, IPayloadContext context) {
        // The string's format is read only by the overlay; this payload does not look inside it.
        context.enqueueWork(() -> ClientPayloadReflection.invoke(
                "com.fendavan.cobblemonfieldsurvival.client.PartyStaminaOverlay",
                "update",
                new Class<?>[]{String.class},
                payload.entries));
    }
}
