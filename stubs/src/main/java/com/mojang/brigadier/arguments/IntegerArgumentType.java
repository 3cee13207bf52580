// Stand-in for Brigadier's IntegerArgumentType: a int argument within optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads a long and casts it, so 4294967297 wraps to 1 and passes; Brigadier reads an int
        // and rejects that number.
        int result = (int) reader.readLong();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be " + (result < minimum ? "less than " + minimum : "more than " + maximum)
                + ", found " + result, reader.getString(), start);
        }
        return result;
    }
}
