/*
 * Shows the welcome text once per player using a boolean flag in the player's persistent data:
 * onLogin checks and sets the flag, then sends four chat lines, and onClone carries the flag onto
 * the replacement player entity.
 */
package com.fendavan.cobblemonfieldsurvival;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Sends a compact introduction the first time a player enters the game. The
 * state is persisted on the player entity, so the message appears once and
 * does not repeat across sessions.
 */
public final class FirstLoginOnboardingService {
    static final String SEEN_KEY = "cobblemonfieldsurvival:first_steps_seen";

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Non-server players are skipped, and shouldShow returns false for a null data tag.
        if (!(event.getEntity() instanceof ServerPlayer player) || !shouldShow(player.getPersistentData())) {
            return;
        }
        // The flag is set before any message is sent, so a failure while sending still leaves the
        // player marked as seen.
        markSeen(player);
        player.sendSystemMessage(Component.literal("Cobblemon Field Survival — First Steps")
                .withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("V: open Field Actions • G: ping a place, block, or target")
                .withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(Component.literal("Open a Pokémon's summary → Field Survival to inspect Stamina, Trust, and Field Skills.")
                .withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.literal("Feed and rest your companions; exhausted or distrustful Pokémon cannot perform most field work.")
                .withStyle(ChatFormatting.GRAY));
    }

    @SubscribeEvent
    public void onClone(PlayerEvent.Clone event) {
        // Only a true flag is copied; an original without it leaves the new entity's data
        // untouched.
        if (event.getOriginal().getPersistentData().getBoolean(SEEN_KEY)) {
            event.getEntity().getPersistentData().putBoolean(SEEN_KEY, true);
        }
    }

    static boolean hasSeen(ServerPlayer player) {
        return player.getPersistentData().getBoolean(SEEN_KEY);
    }

    static boolean shouldShow(CompoundTag persistentData) {
        return persistentData != null && !persistentData.getBoolean(SEEN_KEY);
    }

    static void markSeen(ServerPlayer player) {
        player.getPersistentData().putBoolean(SEEN_KEY, true);
    }
}
