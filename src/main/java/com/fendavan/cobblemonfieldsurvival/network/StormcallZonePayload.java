/*
 * Sends one local weather zone to the client: its key, type, dimension, centre, radius and
 * remaining time. On arrival, the handler upserts the zone into a client-side zone store, which it
 * reaches by reflection.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Encoding is hand-written with StreamCodec.of, so the encoder and decoder must list the same
 * eight fields in the same order: three identifier strings, then x, y, z, radius and
 * remainingTicks as var-ints. Java evaluates constructor arguments left to right, which is what
 * makes the decode calls read in that order. Before the upsert, radius is clamped to 0..8 and
 * remainingTicks is floored at 0. For example, a radius of 12 becomes 8, a radius of -3 becomes 0,
 * and remainingTicks of -20 becomes 0.
 */
public record StormcallZonePayload(String key,String zoneType,String dimension,int x,int y,int z,int radius,int remainingTicks)implements CustomPacketPayload{public static final CustomPacketPayload.Type<StormcallZonePayload>TYPE=new Type(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival","stormcall_zone"));public static final StreamCodec<ByteBuf,StormcallZonePayload>STREAM_CODEC=StreamCodec.of((buffer,payload)->{FieldPayloadCodecs.IDENTIFIER.encode(buffer,payload.key);FieldPayloadCodecs.IDENTIFIER.encode(buffer,payload.zoneType);FieldPayloadCodecs.IDENTIFIER.encode(buffer,payload.dimension);ByteBufCodecs.VAR_INT.encode(buffer,payload.x);ByteBufCodecs.VAR_INT.encode(buffer,payload.y);ByteBufCodecs.VAR_INT.encode(buffer,payload.z);ByteBufCodecs.VAR_INT.encode(buffer,payload.radius);ByteBufCodecs.VAR_INT.encode(buffer,payload.remainingTicks);},buffer->new StormcallZonePayload(FieldPayloadCodecs.IDENTIFIER.decode(buffer),FieldPayloadCodecs.IDENTIFIER.decode(buffer),FieldPayloadCodecs.IDENTIFIER.decode(buffer),ByteBufCodecs.VAR_INT.decode(buffer),ByteBufCodecs.VAR_INT.decode(buffer),ByteBufCodecs.VAR_INT.decode(buffer),ByteBufCodecs.VAR_INT.decode(buffer),ByteBufCodecs.VAR_INT.decode(buffer)));public Type<? extends CustomPacketPayload>type(){return TYPE;}public static void handle(StormcallZonePayload payload,IPayloadContext context){context.enqueueWork(()->ClientPayloadReflection.invoke("com.fendavan.cobblemonfieldsurvival.client.ClientLocalWeatherZones","upsert",new Class<?>[]{String.class,String.class,String.class,int.class,int.class,int.class,int.class,int.class},payload.key,payload.zoneType,payload.dimension,payload.x,payload.y,payload.z,Math.max(0,Math.min(8,payload.radius)),Math.max(0,payload.remainingTicks)));}}
