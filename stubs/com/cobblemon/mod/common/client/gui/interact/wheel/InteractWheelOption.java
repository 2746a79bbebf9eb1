// Stand-in for Cobblemon: one option of the interaction wheel (icon, tooltip, enabled state, colour and action).
package com.cobblemon.mod.common.client.gui.interact.wheel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

public class InteractWheelOption {
    private final ResourceLocation iconResource;
    private final ResourceLocation secondaryIconResource;
    private final boolean enabled;
    private final String tooltipText;
    private final Function0<Vector3f> colour;
    private final Function0<Unit> onPress;

    public InteractWheelOption(ResourceLocation iconResource, ResourceLocation secondaryIconResource, boolean enabled,
            String tooltipText, Function0<Vector3f> colour, Function0<Unit> onPress) {
        this.iconResource = iconResource;
        this.secondaryIconResource = secondaryIconResource;
        this.enabled = enabled;
        this.tooltipText = tooltipText;
        this.colour = colour;
        this.onPress = onPress;
    }

    public ResourceLocation getIconResource() { return iconResource; }
    public boolean getEnabled() { return enabled; }
    public String getTooltipText() { return tooltipText; }

    // Runs the action when enabled; returns whether it ran.
    public boolean press() {
        if (!enabled) return false;
        onPress.invoke();
        return true;
    }
}
