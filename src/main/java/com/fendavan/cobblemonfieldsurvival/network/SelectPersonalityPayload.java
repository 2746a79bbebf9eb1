/*
 * Handles a client request to set a party Pokémon's personality with a Personality Pill. On the
 * game thread it checks the UUID text and personality name, and takes the pill from the main hand
 * or the off hand. It then finds the Pokémon in the player's party, sets the personality, sends
 * PersonalitySyncPayload back, and uses up one pill unless the player has instant-build abilities.
 * Any exception in these steps is caught and reported through FailureDiagnostics.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import com.fendavan.cobblemonfieldsurvival.ModItems;
import com.fendavan.cobblemonfieldsurvival.diagnostics.FailureDiagnostics;
import com.fendavan.cobblemonfieldsurvival.field.CobblemonFieldAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectPersonalityPayload(String pokemonUuid, String personality) implements CustomPacketPayload {
    public static final Type<SelectPersonalityPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonfieldsurvival", "select_personality"));
    public static final StreamCodec<ByteBuf, SelectPersonalityPayload> STREAM_CODEC =
            StreamCodec.composite(
                    FieldPayloadCodecs.UUID, SelectPersonalityPayload::pokemonUuid,
                    FieldPayloadCodecs.ENUM_NAME, SelectPersonalityPayload::personality,
                    SelectPersonalityPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(SelectPersonalityPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server player is served; anywhere else the work returns without effect.
            if (!(context.player() instanceof ServerPlayer player)) return;
            try {
                // Canonical UUID text is 36 chars; shorter forms that UUID.fromString would still
                // accept are refused here.
                if (payload.pokemonUuid.length() != 36) return;
                UUID wanted = UUID.fromString(payload.pokemonUuid);
                // valueOf throws IllegalArgumentException for an unknown or wrongly cased name,
                // and the catch below reports it.
                FieldPersonality selected = FieldPersonality.valueOf(payload.personality);
                // When both hands hold a pill, the main hand is used; otherwise the off hand is
                // taken and checked on the next line.
                ItemStack held = player.getMainHandItem().is(ModItems.PERSONALITY_PILL.get())
                        ? player.getMainHandItem()
                        : player.getOffhandItem();
                if (!held.is(ModItems.PERSONALITY_PILL.get())) return;

                Object target = null;
                // Party entries are plain Objects; the first one whose UUID matches is taken.
                for (Object pokemon : CobblemonFieldAccess.playerParty(player)) {
                    if (wanted.equals(CobblemonFieldAccess.uuid(pokemon))) {
                        target = pokemon;
                        break;
                    }
                }
                if (target == null) return;

                FieldPersonality.set(target, selected);
                // The sync goes only to the selecting player, with the UUID re-rendered in
                // canonical lowercase form.
                PacketDistributor.sendToPlayer(player, new PersonalitySyncPayload(wanted.toString(), selected.name()));
                // The pill is used up only after the personality is set and synced, so a failure
                // in an earlier step leaves the stack whole.
                if (!player.getAbilities().instabuild) held.shrink(1);
                // Turns the constant name into a label, for example a name AB_CD becomes "Ab cd";
                // an empty name would throw at charAt(0).
                String label = selected.name().toLowerCase(Locale.ROOT).replace('_', ' ');
                label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
                player.displayClientMessage(Component.literal("Personality changed to " + label + ".")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            } catch (Throwable error) {
                // Catching Throwable keeps every failure inside this handler, reported under the
                // personality-selection key.
                FailureDiagnostics.warn("personality-selection", "Personality Pill selection", error);
            }
        });
    }
}
