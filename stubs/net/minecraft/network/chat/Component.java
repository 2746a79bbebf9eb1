// Stand-in for Minecraft: chat text.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    // The text of this part alone (literal text, or the translation with its arguments filled in).
    String getContentText();

    default String getString() {
        StringBuilder b = new StringBuilder(getContentText());
        for (Component sibling : getSiblings()) b.append(sibling.getString());
        return b.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        // Siblings are copied deeply here, while Minecraft's copy puts the same sibling objects
        // into a new list.
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    MutableComponent plainCopy();

    static MutableComponent empty() {
        return MutableComponent.literalText("");
    }

    static MutableComponent literal(String text) {
        return MutableComponent.literalText(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translated(key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translated(key, null, args);
    }
}
