// Stand-in for Brigadier: string arguments (one word, or the rest of the line).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    public enum StringType { SINGLE_WORD, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }
    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String value;
        if (type == StringType.GREEDY_PHRASE) {
            value = reader.getRemaining();
            reader.setCursor(reader.getString().length());
        } else {
            value = reader.readUnquotedString();
        }
        // An empty value throws here; Brigadier's version returns the empty string for both types.
        if (value.isEmpty()) throw new CommandSyntaxException("Expected string", reader.getString(), start);
        return value;
    }

    @Override public String toString() { return type == StringType.GREEDY_PHRASE ? "greedyString()" : "word()"; }
}
