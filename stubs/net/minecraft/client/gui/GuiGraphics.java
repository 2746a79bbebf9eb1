// Stand-in for Minecraft client: records the text, fills, blits and tooltips of a frame instead of drawing pixels.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

/**
 * Records each drawn string with its pose-transformed screen position and counts fills and
 * flushes, drawing no pixels, while Minecraft's GuiGraphics renders to the screen.
 */
public class GuiGraphics {
    public record DrawnText(String text, int x, int y, int screenX, int screenY, int color) {
    }

    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<ResourceLocation> blitted = new ArrayList<>();
    private int fills;
    private int flushes;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public PoseStack pose() { return pose; }

    public void flush() { flushes++; }

    /**
     * Only the count changes; bounds and color are ignored, while Minecraft fills the rectangle.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fills++;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        Vector3f at = pose.apply(x, y);
        texts.add(new DrawnText(text, x, y, Math.round(at.x), Math.round(at.y), color));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? null : text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blitted.add(texture);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        blitted.add(sprite);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int mouseX, int mouseY) {
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    /**
     * Lines are not moved to stay on screen, while Minecraft repositions tooltips near the edges.
     */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        fills++;
        int y = mouseY - 12;
        for (Component line : lines) {
            drawString(font, line, mouseX + 12, y, 0xFFFFFFFF, true);
            y += font.lineHeight + 1;
        }
    }

    public List<DrawnText> texts() { return texts; }
    public int fills() { return fills; }

    public List<String> strings() {
        List<String> result = new ArrayList<>();
        for (DrawnText text : texts) result.add(text.text());
        return result;
    }
}
