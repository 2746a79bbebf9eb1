// Stand-in for Cobblemon: the turnable Pokémon model of the summary; records its rotation and cries on click.
package com.cobblemon.mod.common.client.gui.summary.widgets;

import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class ModelWidget extends AbstractWidget {
    private final RenderablePokemon pokemon;
    private final float baseScale;
    private float rotationY;
    private final double offsetY;
    private final boolean playCryOnClick;
    private final boolean shouldFollowCursor;
    private final int heldItemOffset;
    private int cries;

    public ModelWidget(int x, int y, int width, int height, RenderablePokemon pokemon, float baseScale, float rotationY,
            double offsetY, boolean playCryOnClick, boolean shouldFollowCursor, int heldItemOffset) {
        super(x, y, width, height, Component.literal(pokemon.species().getName()));
        this.pokemon = pokemon;
        this.baseScale = baseScale;
        this.rotationY = rotationY;
        this.offsetY = offsetY;
        this.playCryOnClick = playCryOnClick;
        this.shouldFollowCursor = shouldFollowCursor;
        this.heldItemOffset = heldItemOffset;
    }

    public RenderablePokemon getPokemon() { return pokemon; }
    public float getRotationY() { return rotationY; }
    public void setRotationY(float rotationY) { this.rotationY = rotationY; }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // This stub only draws the species name as text, while Cobblemon renders the Pokémon's
        // model at its scale and rotation.
        graphics.drawString(Minecraft.getInstance().font, pokemon.species().getName(), getX() + width / 2, getY() + (int) (height / 2 + offsetY), 0xFFFFFFFF, false);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // A click here only counts a cry, while Cobblemon plays the Pokémon's cry sound.
        if (playCryOnClick) cries++;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
