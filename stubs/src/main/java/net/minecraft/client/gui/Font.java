// Stand-in for Minecraft's Font: every character is 6 pixels wide and lines are 9 high; measures and cuts styled text.
package net.minecraft.client.gui;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int m_92852_(FormattedText text) {
        int[] width = {0};
        text.m_7451_((style, contents) -> {
            width[0] += m_92895_(contents);
            return Optional.empty();
        }, Style.f_131099_);
        return width[0];
    }

    /** The longest head of the text, styles kept, that fits in maxWidth. */
    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        MutableComponent head = Component.m_237119_();
        int[] room = {Math.max(0, maxWidth) / CHAR_WIDTH};
        text.m_7451_((style, contents) -> {
            int count = contents.codePointCount(0, contents.length());
            int take = Math.min(room[0], count);
            if (take > 0) {
                head.m_7220_(Component.m_237113_(contents.substring(0, contents.offsetByCodePoints(0, take))).m_130948_(style));
            }
            room[0] -= take;
            return take < count ? Optional.of(Boolean.TRUE) : Optional.empty();
        }, Style.f_131099_);
        return head;
    }
}
