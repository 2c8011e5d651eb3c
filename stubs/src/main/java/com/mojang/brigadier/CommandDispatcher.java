// Stand-in for Brigadier's CommandDispatcher: the command tree; parses a line against it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, source -> true) {
        @Override
        public String getName() {
            return "";
        }

        @Override
        public void parse(StringReader reader, Map<String, Object> arguments) {
        }
    };

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses the line and runs the command it reaches. Throws when no usable path (requirements checked) reads the
     * whole line, when an argument cannot be read, or when the line stops at a node without a command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>(), 0);
        if (parse.reader().canRead()) {
            if (parse.errors().size() == 1) {
                throw parse.errors().values().iterator().next();
            }
            throw new CommandSyntaxException(parse.depth() == 0 ? "Unknown command" : "Incorrect argument for command",
                    input, parse.reader().getCursor());
        }
        if (parse.node().getCommand() == null) {
            throw new CommandSyntaxException("Unknown command", input, parse.reader().getCursor());
        }
        return parse.node().getCommand().run(new CommandContext<>(source, parse.arguments()));
    }

    // Tries every relevant usable child at the cursor and keeps the best outcome: one that reads the whole line,
    // then one without errors.
    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments,
            int depth) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException failure) {
                errors.put(child, failure);
                continue;
            }
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, source, childArguments, depth + 1));
            } else {
                potentials.add(new Parse<>(child, childArguments, reader, Map.of(), depth + 1));
            }
        }
        if (!potentials.isEmpty()) {
            return potentials.stream()
                    .min(Comparator.<Parse<S>, Boolean>comparing(parse -> parse.reader().canRead())
                            .thenComparing(parse -> !parse.errors().isEmpty()))
                    .orElseThrow();
        }
        return new Parse<>(node, arguments, original, errors, depth);
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, StringReader reader,
            Map<CommandNode<S>, CommandSyntaxException> errors, int depth) {
    }
}
