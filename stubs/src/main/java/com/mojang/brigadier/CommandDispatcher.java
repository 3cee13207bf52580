// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses a command line against them, runs and suggests.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node held in the tree, which after a merge is the earlier node of that name,
        // whereas Brigadier returns the freshly built node.
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses {@code input} and runs the matched command; returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new HashMap<>());
        if (parse.error != null) {
            throw parse.error;
        }
        // The matched command runs once with just the source and parsed arguments. This stub has
        // none of Brigadier's redirects, forks or result consumer.
        return parse.command.run(new CommandContext<>(source, parse.arguments));
    }

    private record Parse<S>(Command<S> command, Map<String, Object> arguments, CommandSyntaxException error, int depth) {
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        Parse<S> best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> args = new HashMap<>(arguments);
            Parse<S> result;
            try {
                if (child.isLiteral()) {
                    String word = reader.readUnquotedString();
                    if (!word.equals(child.getName())) {
                        continue;
                    }
                } else {
                    args.put(child.getName(), child.getType().parse(reader));
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                        reader.getString(), reader.getCursor());
                }
                if (!reader.canRead()) {
                    result = child.getCommand() != null
                        ? new Parse<>(child.getCommand(), args, null, reader.getCursor())
                        : new Parse<>(null, args, new CommandSyntaxException("Unknown or incomplete command, see below for error",
                            reader.getString(), reader.getCursor()), reader.getCursor());
                } else {
                    reader.skip();
                    result = parse(child, reader, source, args);
                }
            } catch (CommandSyntaxException e) {
                result = new Parse<>(null, args, e, Math.max(start, e.getCursor()) + 1);
            }
            if (result.error == null) {
                return result;
            }
            if (best == null || result.depth > best.depth) {
                best = result;
            }
        }
        if (best != null) {
            return best;
        }
        String message = node == root ? "Unknown command" : "Incorrect argument for command";
        return new Parse<>(null, arguments, new CommandSyntaxException(message, reader.getString(), start), start);
    }
}
