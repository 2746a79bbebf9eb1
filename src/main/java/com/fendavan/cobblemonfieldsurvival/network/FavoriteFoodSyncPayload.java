/*
 * Moves a Pokémon's favorite food, as an identifier string, to the receiver and hands it to
 * PokemonFoodRegistry.synchronizeFavorite as deferred work on the game thread.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import com.fendavan.cobblemonfieldsurvival.food.PokemonFoodRegistry;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FavoriteFoodSyncPayload(String pokemonUuid, String favorite) implements CustomPacketPayload {
    public static final Type<FavoriteFoodSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "favorite_food_sync"));
    /**
     * Writes the UUID string (up to 36 chars) and then the favorite (up to 128); a longer string
     * fails encoding or decoding, and the UUID text is not parsed here.
     */
    public static final StreamCodec<ByteBuf, FavoriteFoodSyncPayload> STREAM_CODEC = StreamCodec.composite(
            FieldPayloadCodecs.UUID, FavoriteFoodSyncPayload::pokemonUuid,
            FieldPayloadCodecs.IDENTIFIER, FavoriteFoodSyncPayload::favorite,
            FavoriteFoodSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FavoriteFoodSyncPayload payload, IPayloadContext context) {
        // Both strings reach the registry as received; any parsing or checking happens in
        // synchronizeFavorite.
        context.enqueueWork(() -> PokemonFoodRegistry.synchronizeFavorite(payload.pokemonUuid, payload.favorite));
    }
}
