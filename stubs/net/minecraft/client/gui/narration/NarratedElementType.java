// Stand-in for Minecraft client: kinds of narration text.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION
}
