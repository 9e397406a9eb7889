// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input against it, executes and suggests.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Stand-in only: whether a root literal of that name is registered. */
    public boolean hasRoot(String literal) {
        return root.getChild(literal) instanceof LiteralCommandNode;
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source, root));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = new StringReader((StringReader) parse.getReader());
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().get(0);
            if (parse.getContext().getNodes().isEmpty()) throw reader.error(UNKNOWN);
            throw reader.error("Incorrect argument for command");
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) throw reader.error(UNKNOWN);
        return command.run(parse.getContext().build(reader.getString()));
    }

    // Tries each usable child at the reader's position and keeps the best outcome: a fully read input
    // beats a partial one, and one without errors beats one with errors.
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevantNodes(node, original)) {
            if (!child.canUse(context.getSource())) continue;
            CommandContextBuilder<S> ctx = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, ctx);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, ctx);
            } else {
                result = new ParseResults<>(ctx, reader, List.of());
            }
            if (best == null || score(result) < score(best)) best = result;
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    private static int score(ParseResults<?> result) {
        return (result.getReader().canRead() ? 2 : 0) + (result.getExceptions().isEmpty() ? 0 : 1);
    }

    // A literal whose name is the next word shadows the argument children; otherwise every argument child is tried.
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode) arguments.add(child);
        }
        return arguments;
    }

    /** Suggestions for the last, partial word of the parsed input (its end is the cursor). */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        int cursor = input.length();
        CommandContextBuilder<S> ctx = parse.getContext();
        CommandNode<S> parent = ctx.getRootNode();
        int start = 0;
        for (CommandContextBuilder.ParsedNode<S> parsed : ctx.getNodes()) {
            if (parsed.start() <= cursor && cursor <= parsed.end()) {
                start = parsed.start();
                break;
            }
            parent = parsed.node();
            start = parsed.end() + 1;
        }
        CommandContext<S> context = ctx.build(input);
        List<Suggestion> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(ctx.getSource())) continue;
            try {
                // Brigadier catches only syntax errors here and combines the providers' futures
                // without waiting, while this stub joins each provider in turn and drops runtime
                // exceptions as well.
                all.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, Math.min(start, cursor))).join().getList());
            } catch (CommandSyntaxException | RuntimeException ignored) {
                // a provider that fails offers nothing
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(all));
    }
}
