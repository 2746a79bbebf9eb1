// Stand-in for Minecraft: chat text that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent literalText(String text) {
        return new MutableComponent(text, null, null, null);
    }

    static MutableComponent translated(String key, String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args.clone());
    }

    @Override public String getContentText() {
        if (key == null) return literal;
        String pattern = Language.getInstance().has(key) ? Language.getInstance().get(key) : (fallback != null ? fallback : key);
        return Language.format(pattern, args);
    }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    @Override public MutableComponent plainCopy() {
        return key == null ? literalText(literal) : translated(key, fallback, args);
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    /**
     * Ignores the fallback text, which Minecraft's translatable contents do compare, so two
     * components differing only in fallback are equal here.
     */
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && java.util.Objects.equals(literal, c.literal) && java.util.Objects.equals(key, c.key)
            && Arrays.equals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(literal, key, Arrays.hashCode(args), style, siblings); }
    /**
     * Gives the rendered text, unlike Minecraft, whose toString shows the content and style
     * structure.
     */
    @Override public String toString() { return getString(); }
}
