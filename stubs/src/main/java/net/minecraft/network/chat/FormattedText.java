// Stand-in for Minecraft's FormattedText: styled text that can be visited piece by piece or flattened to a string.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    String getString();

    /** Visits each piece of text with its effective style; stops at the first non-empty result. */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    interface StyledContentConsumer<T> {
        Optional<T> m_7164_(Style style, String contents);
    }
}
