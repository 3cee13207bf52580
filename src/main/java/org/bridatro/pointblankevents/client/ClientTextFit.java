/*
 * Shortens a component to a pixel width under the client font, keeping each piece's style and
 * ending with an ellipsis in the style of the last kept piece.
 */
package org.bridatro.pointblankevents.client;

import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.NotNull;

/**
 * Client-font text fitting.
 */
public enum ClientTextFit {;

    private static final String ELLIPSIS = "…";

    /** Trims {@code text} so it fits {@code maxWidth} client-font pixels, appending an ellipsis. */
    public static @NotNull Component ellipsize(final @NotNull Font font,
                                               final @NotNull Component text,
                                               final int maxWidth) {
        // A non-positive maxWidth turns trimming off, and the text is returned unchanged.
        if (maxWidth <= 0 || font.m_92852_(text) <= maxWidth) {
            return text;
        }
        // Example: maxWidth 50 and an ellipsis 6 pixels wide leave a budget of 44 for the kept
        // text; with no budget left, the ellipsis is returned alone.
        final int budget = maxWidth - font.m_92895_(ELLIPSIS);
        if (budget <= 0) {
            return Component.m_237113_(ELLIPSIS);
        }

        final MutableComponent result = Component.m_237119_();
        // A one-element array, so the lambda can record the last style it saw.
        final Style[] last = {Style.f_131099_};
        font.m_92854_(text, budget).m_7451_((style, contents) -> {
            result.m_7220_(Component.m_237113_(contents).m_130948_(style));
            last[0] = style;
            return Optional.empty();
        }, Style.f_131099_);
        return result.m_7220_(Component.m_237113_(ELLIPSIS).m_130948_(last[0]));
    }
}
