/*
 * Sends a Pokémon's stamina reading to a client-side overlay. A composite codec writes and reads
 * the record's fields in declaration order. On receipt, the handler queues work that calls the
 * overlay's showStamina by reflection. Before the call, stamina and maximum pass through
 * finiteNonNegative and the duration passes through duration.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The codec's order of name, state, stamina, maximum, duration is the wire format, so both sides
 * must keep it. The overlay class is named only by a string, so this common code has no
 * compile-time link to it. Renaming showStamina or changing its parameters means updating the
 * Class array here too.
 */
public record StaminaStatusPayload(String pokemonName,String state,double stamina,double maximum,int durationTicks)implements CustomPacketPayload{public static final CustomPacketPayload.Type<StaminaStatusPayload>TYPE=new Type(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival","stamina_status"));public static final StreamCodec<ByteBuf,StaminaStatusPayload>STREAM_CODEC=StreamCodec.composite(FieldPayloadCodecs.DISPLAY_NAME,StaminaStatusPayload::pokemonName,FieldPayloadCodecs.DISPLAY_LINE,StaminaStatusPayload::state,ByteBufCodecs.DOUBLE,StaminaStatusPayload::stamina,ByteBufCodecs.DOUBLE,StaminaStatusPayload::maximum,ByteBufCodecs.VAR_INT,StaminaStatusPayload::durationTicks,StaminaStatusPayload::new);public Type<? extends CustomPacketPayload>type(){return TYPE;}public static void handle(StaminaStatusPayload payload,IPayloadContext context){context.enqueueWork(()->ClientPayloadReflection.invoke("com.fendavan.cobblemonfieldsurvival.client.FeedFeedbackOverlay","showStamina",new Class<?>[]{String.class,String.class,double.class,double.class,int.class},payload.pokemonName,payload.state,FieldPayloadCodecs.finiteNonNegative(payload.stamina),FieldPayloadCodecs.finiteNonNegative(payload.maximum),FieldPayloadCodecs.duration(payload.durationTicks)));}}
