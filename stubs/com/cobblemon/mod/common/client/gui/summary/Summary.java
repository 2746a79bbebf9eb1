// Stand-in for Cobblemon: the Pokémon summary screen; shows the selected party member and its stat widget.
package com.cobblemon.mod.common.client.gui.summary;

import com.cobblemon.mod.common.client.gui.summary.widgets.screens.stats.StatWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Summary extends Screen {
    public static final int BASE_WIDTH = 331;
    public static final int BASE_HEIGHT = 161;

    private final List<Pokemon> party;
    private final boolean editable;
    private Pokemon selectedPokemon;
    private StatWidget statWidget;

    public Summary(Collection<Pokemon> party, boolean editable, Pokemon selection) {
        super(Component.translatable("cobblemon.ui.summary.title"));
        this.party = new ArrayList<>(party);
        this.editable = editable;
        this.selectedPokemon = selection != null ? selection : this.party.isEmpty() ? null : this.party.get(0);
    }

    @Override
    protected void init() {
        children().clear();
        if (selectedPokemon == null) return;
        int x = (width - BASE_WIDTH) / 2;
        int y = (height - BASE_HEIGHT) / 2;
        // Only the stats panel is added here, while Cobblemon's summary screen also builds its
        // model, party and other panels.
        statWidget = addRenderableWidget(new StatWidget(x + 177, y + 12, selectedPokemon, 0));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (selectedPokemon != null && font != null) {
            graphics.drawString(font, selectedPokemon.getDisplayName(false).getString() + "  Lv. " + selectedPokemon.getLevel(),
                    (width - BASE_WIDTH) / 2 + 8, (height - BASE_HEIGHT) / 2 + 4, 0xFFFFFFFF, false);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
