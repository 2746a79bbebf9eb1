/*
 * Asks the client to open a personality selection screen for one Pokémon. The Pokémon's UUID
 * string and display name are passed to the screen's static open method, located through
 * ClientPayloadReflection.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenPersonalityScreenPayload(String pokemonUuid, String pokemonName) implements CustomPacketPayload {
    public static final Type<OpenPersonalityScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "open_personality"));
    /**
     * The UUID is capped at 36 chars and the name at 128; neither is parsed or checked here.
     */
    public static final StreamCodec<ByteBuf, OpenPersonalityScreenPayload> STREAM_CODEC =
            StreamCodec.composite(
                    FieldPayloadCodecs.UUID, OpenPersonalityScreenPayload::pokemonUuid,
                    FieldPayloadCodecs.DISPLAY_NAME, OpenPersonalityScreenPayload::pokemonName,
                    OpenPersonalityScreenPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(OpenPersonalityScreenPayload payload, IPayloadContext context) {
        // If the screen class is absent where this runs, the first packet prints one report and
        // later packets do nothing.
        context.enqueueWork(() -> ClientPayloadReflection.invoke(
                "com.fendavan.cobblemonfieldsurvival.client.PersonalitySelectionScreen",
                "open",
                new Class<?>[]{String.class, String.class},
                payload.pokemonUuid, payload.pokemonName));
    }
}
