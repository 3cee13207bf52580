// Stand-in for Brigadier's LongArgumentType: a long argument within optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg() {
        return new LongArgumentType(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Long must not be " + (result < minimum ? "less than " + minimum : "more than " + maximum)
                + ", found " + result, reader.getString(), start);
        }
        return result;
    }
}
