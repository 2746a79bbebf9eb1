/*
 * Registers a /cfs platform command that replies with the status line for the active platform.
 */
package com.fendavan.cobblemonfieldsurvival.platform.neoforge;

import com.fendavan.cobblemonfieldsurvival.platform.PlatformServices;
import com.fendavan.cobblemonfieldsurvival.platform.PlatformStatus;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class NeoForgePlatformCommands {
    @SubscribeEvent
    public void register(RegisterCommandsEvent event) {
        // The version string is fixed here. Passing false to sendSuccess keeps the reply from
        // being broadcast to other operators.
        event.getDispatcher().register(Commands.literal("cfs").then(Commands.literal("platform").executes(context -> {
            context.getSource().sendSuccess(() -> Component.literal(
                            PlatformStatus.describe(PlatformServices.environment(), "0.19.1-beta")),
                    false);
            // Returning 1 tells Brigadier the command succeeded once.
            return 1;
        })));
    }
}
