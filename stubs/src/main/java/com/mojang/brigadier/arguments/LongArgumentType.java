// Stand-in for Brigadier's LongArgumentType: a long within inclusive bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Brigadier also offers longArg() and longArg(min); only the two-bound form is here.
     */
    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        checkBounds(reader, start, "Long", result, minimum, maximum);
        return result;
    }

    /** Fails, with the cursor back at the start of the number, when the value read is outside the bounds. */
    static void checkBounds(StringReader reader, int start, String kind, long result, long minimum, long maximum)
            throws CommandSyntaxException {
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(kind + " must not be " + (result < minimum ? "less than " + minimum : "more than " + maximum)
                    + ", found " + result, reader.getString(), start);
        }
    }
}
