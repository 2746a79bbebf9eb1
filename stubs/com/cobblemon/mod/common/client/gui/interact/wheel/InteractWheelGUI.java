// Stand-in for Cobblemon: the radial interaction wheel screen; draws option tooltips and runs the clicked option.
package com.cobblemon.mod.common.client.gui.interact.wheel;

import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class InteractWheelGUI extends Screen {
    public static final int SIZE = 138;
    private final Multimap<Orientation, InteractWheelOption> options;

    public InteractWheelGUI(Multimap<Orientation, InteractWheelOption> options, Component title) {
        super(title);
        this.options = options;
    }

    public Multimap<Orientation, InteractWheelOption> getOptions() { return options; }

    public InteractWheelOption option(Orientation orientation) {
        Collection<InteractWheelOption> found = options.get(orientation);
        return found.isEmpty() ? null : found.iterator().next();
    }

    // Presses the option in that direction; the first option wins when several share one.
    public boolean press(Orientation orientation) {
        InteractWheelOption option = option(orientation);
        return option != null && option.press();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int centerX = width / 2;
        int centerY = height / 2;
        if (font != null) graphics.drawCenteredString(font, title, centerX, centerY - SIZE / 2 - 12, 0xFFFFFFFF);
        List<Orientation> drawn = new ArrayList<>();
        for (Orientation orientation : Orientation.values()) {
            InteractWheelOption option = option(orientation);
            if (option == null) continue;
            drawn.add(orientation);
            double angle = Math.toRadians(orientation.ordinal() * 45.0);
            int x = centerX + (int) Math.round(Math.sin(angle) * SIZE / 3.0);
            int y = centerY - (int) Math.round(Math.cos(angle) * SIZE / 3.0);
            graphics.blit(option.getIconResource(), x - 8, y - 8, 16, 16, 0F, 0F, 16, 16, 16, 16);
            // No pixels are drawn, so each icon is recorded as the first line of its option's text, centred on it.
            if (font != null) {
                graphics.drawCenteredString(font, option.getTooltipText().split("\n")[0], x, y - font.lineHeight / 2, option.getEnabled() ? 0xFFFFFFFF : 0xFF808080);
            }
            int dx = mouseX - centerX, dy = mouseY - centerY;
            if (font != null && dx * dx + dy * dy >= 16 * 16 && Orientation.fromOffset(dx, dy) == orientation) {
                String first = option.getTooltipText().split("\n")[0];
                graphics.drawString(font, first, mouseX + 12, mouseY - 12, option.getEnabled() ? 0xFFFFFFFF : 0xFF808080, true);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        double dx = mouseX - width / 2.0;
        double dy = mouseY - height / 2.0;
        if (dx * dx + dy * dy < 16 * 16) return false;
        return press(Orientation.fromOffset(dx, dy));
    }
}
