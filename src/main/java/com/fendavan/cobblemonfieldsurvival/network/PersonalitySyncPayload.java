/*
 * Tells the receiver which personality a Pokémon has, as a UUID string and an enum constant name.
 * The values go to FieldPersonality.synchronize as deferred work on the game thread.
 * SelectPersonalityPayload sends this to the player after a successful change.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PersonalitySyncPayload(String pokemonUuid, String personality) implements CustomPacketPayload {
    public static final Type<PersonalitySyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "personality_sync"));
    /**
     * The personality travels as a constant's name() of up to 32 chars, so renaming a constant
     * changes the value sent on the wire.
     */
    public static final StreamCodec<ByteBuf, PersonalitySyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    FieldPayloadCodecs.UUID, PersonalitySyncPayload::pokemonUuid,
                    FieldPayloadCodecs.ENUM_NAME, PersonalitySyncPayload::personality,
                    PersonalitySyncPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Both strings reach FieldPersonality.synchronize as received; this handler does no parsing.
     */
    public static void handle(PersonalitySyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> FieldPersonality.synchronize(payload.pokemonUuid, payload.personality));
    }
}
