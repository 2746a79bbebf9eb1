/*
 * Shows one button per FieldPersonality constant for a given Pokémon. Clicking a button sends that
 * constant's name, with the Pokémon's UUID string, to the server and closes the screen. open
 * builds the screen and makes it current; init lays out the buttons in two columns, and render
 * draws a title above them.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import com.fendavan.cobblemonfieldsurvival.field.FieldPersonality;
import com.fendavan.cobblemonfieldsurvival.network.SelectPersonalityPayload;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Lets the player pick a field personality for a Pokémon. */
public final class PersonalitySelectionScreen extends Screen {
    private final String pokemonUuid;
    private final String pokemonName;

    private PersonalitySelectionScreen(String pokemonUuid, String pokemonName) {
        super(Component.literal("Choose Personality"));
        this.pokemonUuid = pokemonUuid;
        this.pokemonName = pokemonName;
    }

    public static void open(String pokemonUuid, String pokemonName) {
        Minecraft.getInstance().setScreen(new PersonalitySelectionScreen(pokemonUuid, pokemonName));
    }

    @Override
    protected void init() {
        int buttonWidth = 100;
        // Two 100-wide columns 108 apart span 208 pixels, so starting 104 left of centre centres
        // the grid; rows step 24 pixels, filling left then right.
        int x = width / 2 - 104;
        int y = height / 2 - 60;
        FieldPersonality[] values = FieldPersonality.values();
        for (int i = 0; i < values.length; i++) {
            FieldPersonality personality = values[i];
            // The label is for display only; the payload carries the raw enum name.
            addRenderableWidget(Button.builder(Component.literal(pretty(personality.name())), button -> {
                PacketDistributor.sendToServer(
                        new SelectPersonalityPayload(pokemonUuid, personality.name()));
                onClose();
            }).bounds(x + (i % 2) * 108, y + (i / 2) * 24, buttonWidth, 20).build());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font,
                "Choose " + pokemonName + "'s personality", width / 2, height / 2 - 84, 0xFFFFFFFF);
    }

    /**
     * Lower-cases, turns underscores into spaces and capitalises the first letter, so SOME_VALUE
     * becomes "Some value"; the input must be non-empty.
     */
    private static String pretty(String value) {
        String lower = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
