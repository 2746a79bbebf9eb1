// Stand-in for Cobblemon: the stats panel of the summary, with tabs (stats, iv, ev, other).
package com.cobblemon.mod.common.client.gui.summary.widgets.screens.stats;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class StatWidget extends AbstractWidget {
    public static final int WIDTH = 134;
    public static final int HEIGHT = 148;
    public static final int TAB_HEIGHT = 12;

    private final Pokemon pokemon;
    private final List<String> statOptions = List.of("stats", "iv", "ev", "other");
    private int statTabIndex;

    public StatWidget(int x, int y, Pokemon pokemon, int tabIndex) {
        super(x, y, WIDTH, HEIGHT, Component.literal("StatWidget"));
        this.pokemon = pokemon;
        this.statTabIndex = tabIndex;
    }

    public Pokemon getPokemon() { return pokemon; }
    public int getStatTabIndex() { return statTabIndex; }
    public void setStatTabIndex(int index) { statTabIndex = Math.floorMod(index, statOptions.size()); }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        var font = Minecraft.getInstance().font;
        String tab = statOptions.get(statTabIndex);
        graphics.drawString(font, tab.toUpperCase(java.util.Locale.ROOT), getX() + 4, getY() + 2, 0xFFFFFFFF, false);
        // Only HP and friendship are drawn here, as plain text, and the iv and ev tabs show just
        // their heading, while Cobblemon's panel shows the Pokémon's values on these tabs.
        if ("stats".equals(tab)) {
            graphics.drawString(font, "HP " + pokemon.getCurrentHealth() + "/" + pokemon.getMaxHealth(), getX() + 4, getY() + 20, 0xFFFFFFFF, false);
        } else if ("other".equals(tab)) {
            graphics.drawString(font, "Friendship " + pokemon.getFriendship(), getX() + 4, getY() + 20, 0xFFFFFFFF, false);
        }
    }

    // A click on the tab row picks the tab under the mouse.
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY) || mouseY >= getY() + TAB_HEIGHT) return false;
        setStatTabIndex((int) ((mouseX - getX()) / (WIDTH / (double) statOptions.size())));
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
