/*
 * Draws a hunger bar and a Field Survival button on the summary's stats widget when its selected
 * tab is the one named other, and handles left clicks on that button. Rendering and clicking both
 * place the button from the widget's position plus the same fixed offsets, so the drawn box and
 * the clickable box stay aligned. The hunger value comes from the client-side hunger of the
 * widget's Pokémon. A click is handed to whatever open screen implements
 * FieldSurvivalSummaryAccess.
 */
package com.fendavan.cobblemonfieldsurvival.client.mixin;

import com.cobblemon.mod.common.client.gui.summary.widgets.screens.stats.StatWidget;
import com.fendavan.cobblemonfieldsurvival.client.FieldSurvivalSummaryAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldHungerAccess;
import com.fendavan.cobblemonfieldsurvival.field.FieldProgressionConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects a Field Survival button and mini hunger bar onto the OTHER tab of
 * Cobblemon's Pok&#233;mon Summary. Clicking the button asks the open summary
 * screen to open the Field Survival view for the selected Pok&#233;mon.
 */
@Mixin(value = StatWidget.class, remap = false)
public abstract class StatWidgetMixin {

    @Shadow
    private List<String> statOptions;

    /**
     * The index is checked against statOptions before it is read, so an out-of-range tab index
     * counts as not being the other page rather than throwing.
     */
    @Unique
    private boolean cfs$isOtherPage() {
        int idx = ((StatWidget) (Object) this).getStatTabIndex();
        return idx >= 0 && idx < statOptions.size() && "other".equals(statOptions.get(idx));
    }

    // draw our button + tiny hunger bar AFTER the other-tab widget has rendered its
    // stats
    @Inject(method = "renderWidget", at = @At("TAIL"))
    private void cfs$renderFieldButton(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks,
            CallbackInfo ci) {
        if (!cfs$isOtherPage())
            return;

        StatWidget self = (StatWidget) (Object) this;
        int x = self.getX() + CFS_BUTTON_X_OFFSET;
        int y = self.getY() + CFS_BUTTON_Y_OFFSET;

        // Mini hunger bar above the button
        int hunger = FieldHungerAccess.clientCurrent(self.getPokemon());
        int barY = self.getY() + CFS_HUNGER_BAR_Y_OFFSET;
        int barLabelY = self.getY() + CFS_HUNGER_LABEL_Y_OFFSET;
        Font font = Minecraft.getInstance().font;
        // Retro health bar: dark frame, grey border, dark fill track
        graphics.fill(x, barY, x + CFS_BUTTON_WIDTH, barY + 8, 0xFF171717);
        graphics.fill(x + 1, barY + 1, x + CFS_BUTTON_WIDTH - 1, barY + 7, 0xFF5D5D5D);
        graphics.fill(x + 2, barY + 2, x + CFS_BUTTON_WIDTH - 2, barY + 6, 0xFF252525);
        int innerWidth = CFS_BUTTON_WIDTH - 4;
        // innerWidth * hunger is multiplied as ints before the float division; with the 106-pixel
        // button the track is 102 wide, so hunger 50 gives round(5100 / 100f) = 51 filled pixels,
        // and hunger 0 draws no fill.
        int filled = Math.round(innerWidth * hunger / 100f);
        if (filled > 0) {
            graphics.fill(x + 2, barY + 2, x + 2 + filled, barY + 6, cfs$hungerColour(hunger));
        }

        // Hunger numeric label (0-100) above the bar, scaled down and outlined.
        String hungerLabel = "HUNGER  " + hunger + "/100";
        float labelScale = 0.65f;
        graphics.pose().pushPose();
        graphics.pose().translate(x, barLabelY, 0);
        graphics.pose().scale(labelScale, labelScale, 1f);
        // Text is positioned in scaled units, so the button width is divided by the scale:
        // round(106 / 0.65) = 163 units to centre within, and a label wider than that starts at 0.
        int labelVirtualWidth = Math.round(CFS_BUTTON_WIDTH / labelScale);
        int hungerTextX = Math.max(0, (labelVirtualWidth - font.width(hungerLabel)) / 2);
        // Drawing the label in black at the eight surrounding one-unit offsets, then once in light
        // grey on top, gives it an outline.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                if (ox == 0 && oy == 0)
                    continue;
                graphics.drawString(font, hungerLabel, hungerTextX + ox, oy, 0xFF000000, false);
            }
        }
        graphics.drawString(font, hungerLabel, hungerTextX, 0, 0xFFF2F2F2, false);
        graphics.pose().popPose();

        // Button with a border
        boolean hovered = mouseX >= x && mouseX < x + CFS_BUTTON_WIDTH && mouseY >= y && mouseY < y + CFS_BUTTON_HEIGHT;
        int borderColor = hovered ? 0xFFB7A45D : 0xFF676767;
        int insideColor = hovered ? 0xFF4A4633 : 0xFF292929;
        graphics.fill(x, y, x + CFS_BUTTON_WIDTH, y + CFS_BUTTON_HEIGHT, borderColor);
        graphics.fill(x + 1, y + 1, x + CFS_BUTTON_WIDTH - 1, y + CFS_BUTTON_HEIGHT - 1, insideColor);

        // Scaled label.
        String label = "FIELD SURVIVAL";
        float scale = 0.75f;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1f);
        // This uses the same centring as the hunger label, with round(106 / 0.75) = 141 units; the
        // text sits 4 scaled units below the button's top.
        int virtualWidth = Math.round(CFS_BUTTON_WIDTH / scale);
        int textX = Math.max(0, (virtualWidth - font.width(label)) / 2);
        graphics.drawString(font, label, textX, 4, hovered ? 0xFFF5E5A2 : 0xFFE1E1E1, false);
        graphics.pose().popPose();

        // Tooltip on hover for the hunger bar
        boolean hungerHovered = mouseX >= x && mouseX < x + CFS_BUTTON_WIDTH && mouseY >= barLabelY
                && mouseY < barY + 8;
        if (hungerHovered) {
            FieldProgressionConfig cfg = FieldProgressionConfig.get();
            // Hunger is turned into a 0 to 1 fraction to compare with the config thresholds: below
            // hungryThreshold is Hungry, at or above fedThreshold is Fed, and anything between is
            // Normal. Only Hungry is shown in gold.
            String state = (hunger / 100.0) < cfg.hungryThreshold ? "Hungry"
                    : (hunger / 100.0) >= cfg.fedThreshold ? "Fed" : "Normal";
            graphics.renderTooltip(font,
                    Component.literal("Hunger: " + hunger + "/100 (" + state + ")")
                            .withStyle(state.equals("Hungry") ? ChatFormatting.GOLD : ChatFormatting.GREEN),
                    mouseX, mouseY);
        }
    }

    @Unique
    private static int cfs$hungerColour(int hunger) {
        // Bar colour bands are red under 25, yellow from 25 to 59, and green from 60 up.
        if (hunger < 25)
            return 0xFFE06A55; // Retro HP red
        if (hunger < 60)
            return 0xFFE0B85A; // Retro HP yellow
        return 0xFF65C86A; // Retro HP green
    }

    /**
     * The button offsets and size are used by both renderWidget and mouseClicked, so changing them
     * moves the drawn button and its hit box together.
     */
    @Unique
    private static final int CFS_BUTTON_X_OFFSET = 14;

    @Unique
    private static final int CFS_HUNGER_LABEL_Y_OFFSET = 104;

    @Unique
    private static final int CFS_HUNGER_BAR_Y_OFFSET = 111;

    @Unique
    private static final int CFS_BUTTON_Y_OFFSET = 123;

    @Unique
    private static final int CFS_BUTTON_WIDTH = 106;

    @Unique
    private static final int CFS_BUTTON_HEIGHT = 15;

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void cfs$clickFieldButton(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // Only the left mouse button is handled; other buttons, and clicks outside the button,
        // fall through to the widget's own handling.
        if (button != 0)
            return;
        if (!cfs$isOtherPage())
            return;

        StatWidget self = (StatWidget) (Object) this;
        int x = self.getX() + CFS_BUTTON_X_OFFSET;
        int y = self.getY() + CFS_BUTTON_Y_OFFSET;
        if (mouseX < x || mouseX >= x + CFS_BUTTON_WIDTH || mouseY < y || mouseY >= y + CFS_BUTTON_HEIGHT)
            return;

        // The click is consumed only when the open screen implements FieldSurvivalSummaryAccess;
        // otherwise the widget handles it as usual.
        if (Minecraft.getInstance().screen instanceof FieldSurvivalSummaryAccess access) {
            access.cfs$openFieldSurvival();
            cir.setReturnValue(true);
        }
    }
}
