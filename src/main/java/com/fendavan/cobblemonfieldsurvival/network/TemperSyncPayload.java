/*
 * Synchronizes a Pokémon's temper by decoding a UUID string and an enum-name string. Both are
 * handed to TemperTrustManager.synchronize.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import com.fendavan.cobblemonfieldsurvival.field.TemperTrustManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Unlike the overlay payloads, this handler calls TemperTrustManager directly, not by reflection.
 * enqueueWork moves the update off the network thread onto the main thread.
 */
public record TemperSyncPayload(String pokemonUuid,String temper)implements CustomPacketPayload{public static final CustomPacketPayload.Type<TemperSyncPayload>TYPE=new Type(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival","temper_sync"));public static final StreamCodec<ByteBuf,TemperSyncPayload>STREAM_CODEC=StreamCodec.composite(FieldPayloadCodecs.UUID,TemperSyncPayload::pokemonUuid,FieldPayloadCodecs.ENUM_NAME,TemperSyncPayload::temper,TemperSyncPayload::new);public Type<? extends CustomPacketPayload>type(){return TYPE;}public static void handle(TemperSyncPayload payload,IPayloadContext context){context.enqueueWork(()->TemperTrustManager.synchronize(payload.pokemonUuid,payload.temper));}}
