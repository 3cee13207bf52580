// Stand-in for Minecraft's MutableComponent: a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public static MutableComponent m_237204_(ComponentContents contents) {
        return new MutableComponent(contents);
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return m_6270_(change.apply(style));
    }

    public MutableComponent m_130948_(Style newStyle) {
        // Replaces the whole style, where Minecraft fills the unset properties of newStyle from
        // the current style.
        return m_6270_(newStyle);
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.m_131157_(format));
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            m_130940_(format);
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return contents.hashCode() * 31 + siblings.hashCode();
    }

    @Override
    public String toString() {
        // Gives only the plain text, where Minecraft's toString also shows contents, style and
        // siblings.
        return getString();
    }
}
