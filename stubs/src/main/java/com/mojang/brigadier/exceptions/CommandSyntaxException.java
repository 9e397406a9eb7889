// Stand-in for Brigadier's CommandSyntaxException: a command error, with the input position when it comes from parsing.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the position. */
    public String getRawMessage() { return message; }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }

    /** The message, plus " at position N: ...text<--[HERE]" when the position is known. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return message;
        int end = Math.min(cursor, input.length());
        int from = Math.max(0, end - 10);
        return message + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, end) + "<--[HERE]";
    }
}
