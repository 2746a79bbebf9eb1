/*
 * Syncs one Pokémon's hunger value, sent as a UUID string of at most 36 chars and a VarInt. The
 * value is clamped on receipt and applied through FieldHungerAccess.synchronize.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FieldHungerPayload(String pokemonUuid, int value) implements CustomPacketPayload {
    public static final Type<FieldHungerPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "field_hunger"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FieldHungerPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeUtf(payload.pokemonUuid, 36);
                        // A VarInt takes 1 to 5 bytes, and any negative value takes 5.
                        buf.writeVarInt(payload.value);
                    },
                    buf -> new FieldHungerPayload(buf.readUtf(36), buf.readVarInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(FieldHungerPayload payload, IPayloadContext context) {
        // The value is clamped to 0..FieldHungerAccess.MAXIMUM here, so -4 becomes 0 and anything
        // above the maximum becomes the maximum; the sender's value is not trusted to be in range.
        context.enqueueWork(() -> FieldHungerAccess.synchronize(
                payload.pokemonUuid, Math.max(0, Math.min(FieldHungerAccess.MAXIMUM, payload.value))));
    }
}
