// Stand-in for Brigadier: holds the registered command trees, parses input against them and runs the matching command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public CommandDispatcher() {
    }

    // A second registration of the same root word merges its children into the first.
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        LiteralArgumentBuilder<S> existing = roots.get(command.getLiteral());
        if (existing == null) {
            roots.put(command.getLiteral(), command);
            return command;
        }
        // Appends each child as a new node, so a word registered twice sits there twice and the
        // first copy is tried first; Brigadier merges same-named nodes recursively.
        for (ArgumentBuilder<S, ?> child : command.getArguments()) existing.then(child);
        if (command.getCommand() != null) existing.executes(command.getCommand());
        return existing;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        List<ArgumentBuilder<S, ?>> candidates = new ArrayList<>(roots.values());
        Match<S> match = parse(candidates, reader, source, new LinkedHashMap<>());
        if (match.command == null) {
            throw new CommandSyntaxException(match.error != null ? match.error : "Unknown or incomplete command", input, match.cursor);
        }
        return match.command.run(new CommandContext<>(source, input, match.arguments));
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments, String error, int cursor) {
    }

    private Match<S> parse(List<ArgumentBuilder<S, ?>> children, StringReader reader, S source, Map<String, Object> args) {
        int start = reader.getCursor();
        Match<S> best = new Match<>(null, args, "Unknown or incomplete command", start);
        // Tries children in registration order and returns the first full command, so an argument
        // listed before a literal can take that literal's word; Brigadier tries only the literal
        // when the word matches it.
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> nextArgs = new LinkedHashMap<>(args);
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                String word = reader.readUnquotedString();
                if (!word.equals(literal.getLiteral())) continue;
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                try {
                    nextArgs.put(argument.getName(), argument.getType().parse(reader));
                } catch (CommandSyntaxException e) {
                    best = new Match<>(null, args, "Incorrect argument for command: " + e.getRawMessage(), start);
                    continue;
                }
            }
            Match<S> result;
            if (!reader.canRead()) {
                result = child.getCommand() != null
                    ? new Match<>(child.getCommand(), nextArgs, null, reader.getCursor())
                    : new Match<>(null, nextArgs, "Unknown or incomplete command", reader.getCursor());
            } else if (reader.peek() != ' ') {
                result = new Match<>(null, nextArgs, "Expected whitespace to end one argument, but found trailing data", reader.getCursor());
            } else {
                reader.skip();
                result = parse(child.getArguments(), reader, source, nextArgs);
                if (result.command == null && result.cursor == reader.getCursor() && child.getArguments().isEmpty()) {
                    result = new Match<>(null, nextArgs, "Incorrect argument for command", reader.getCursor());
                }
            }
            if (result.command != null) return result;
            if (result.cursor >= best.cursor) best = result;
        }
        return best;
    }
}
