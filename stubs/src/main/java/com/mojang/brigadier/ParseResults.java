// Stand-in for Brigadier's ParseResults: the context parsed so far, the reader where parsing stopped, and its errors.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    private final List<CommandSyntaxException> exceptions;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader, List<CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public CommandContextBuilder<S> getContext() { return context; }

    /** getString() is the whole input; the cursor is where parsing stopped. */
    public ImmutableStringReader getReader() { return reader; }

    /** Errors of the child nodes that failed to parse at the reader's position. */
    public List<CommandSyntaxException> getExceptions() { return exceptions; }
}
