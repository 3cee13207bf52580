// Stand-in for Brigadier's StringReader: a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    private static boolean isAllowedInUnquotedString(char c) {
        // Brigadier allows only digits, letters, '_', '-', '.' and '+' in an unquoted string,
        // while this stub also takes ':', '/', '#' and '@'.
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
            || c == '_' || c == '-' || c == '.' || c == '+' || c == ':' || c == '/' || c == '#' || c == '@';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    private String readNumber() {
        int start = cursor;
        // Brigadier reads only digits, '.' and '-' as part of a number, while this stub also
        // accepts '+', 'e' and 'E'.
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-' || peek() == '+' || peek() == 'e' || peek() == 'E')) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException(number.isEmpty() ? "Expected integer" : "Invalid integer '" + number + "'", string, start);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException(number.isEmpty() ? "Expected number" : "Invalid number '" + number + "'", string, start);
        }
    }
}
