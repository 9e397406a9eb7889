// Stand-in for Brigadier's CommandContextBuilder: what the parser has matched so far (nodes with ranges, arguments, command).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    /** A node matched over input[start, end). */
    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {}

    private final S source;
    private final CommandNode<S> root;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source, CommandNode<S> root) {
        this.source = source;
        this.root = root;
    }

    public S getSource() { return source; }

    public CommandNode<S> getRootNode() { return root; }

    public List<ParsedNode<S>> getNodes() { return nodes; }

    /** The command of the last matched node (null when it has none). */
    public Command<S> getCommand() { return command; }

    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    /**
     * Unlike Brigadier, where the dispatcher sets the command separately through withCommand,
     * adding a node here also makes that node's command the current one, so a node without a
     * command clears it.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) {
        nodes.add(new ParsedNode<>(node, start, end));
        command = node.getCommand();
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, root);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments));
    }
}
