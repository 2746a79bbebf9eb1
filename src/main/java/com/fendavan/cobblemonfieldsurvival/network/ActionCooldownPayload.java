/*
 * Carries an action cooldown for a Pokémon identifier to the client. The codec writes action,
 * identifier and seconds in that order. The compact constructor runs on both send and decode, and
 * reuses ActionCooldownMessage checks. handle passes the values to a client wheel method found by
 * name through ClientPayloadReflection.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ActionCooldownPayload(String action, String pokemonUuid, int seconds) implements CustomPacketPayload {
    public static final Type<ActionCooldownPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "action_cooldown"));
    /**
     * Decoding ends in the canonical constructor, so values read from the wire are checked as
     * well.
     */
    public static final StreamCodec<ByteBuf, ActionCooldownPayload> STREAM_CODEC = StreamCodec.composite(
            FieldPayloadCodecs.ENUM_NAME, ActionCooldownPayload::action,
            FieldPayloadCodecs.IDENTIFIER, ActionCooldownPayload::pokemonUuid,
            ByteBufCodecs.VAR_INT, ActionCooldownPayload::seconds,
            ActionCooldownPayload::new);

    public ActionCooldownPayload {
        // The identifier is checked under the provider rule, whose 128-char cap matches the
        // IDENTIFIER codec; a decoded blank action throws, and 90000 seconds is stored as 86400.
        ActionCooldownMessage safe = new ActionCooldownMessage(action, pokemonUuid, seconds);
        action = safe.action();
        pokemonUuid = safe.provider();
        seconds = safe.seconds();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ActionCooldownPayload payload, IPayloadContext context) {
        // The client class is named only by string, so this class needs no compile-time link to
        // it; if the target cannot be found, one report is printed and later packets do nothing.
        context.enqueueWork(() -> ClientPayloadReflection.invoke(
                "com.fendavan.cobblemonfieldsurvival.client.ClientWheelIntegration",
                "setActionCooldown",
                new Class<?>[]{String.class, String.class, int.class},
                payload.action,
                payload.pokemonUuid,
                payload.seconds));
    }
}
