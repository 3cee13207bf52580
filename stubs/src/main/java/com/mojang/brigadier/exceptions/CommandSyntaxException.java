// Stand-in for Brigadier's CommandSyntaxException: a command that could not be parsed or run, with where it failed.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Suppression and the stack trace are both turned off here, while Brigadier turns them on
        // by default.
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) {
            return message;
        }
        int from = Math.max(0, cursor - 10);
        return message + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
