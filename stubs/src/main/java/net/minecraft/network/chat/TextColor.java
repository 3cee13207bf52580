// Stand-in for Minecraft's TextColor: an RGB text colour, parsed from "#RRGGBB" or a colour name.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor m_131270_(ChatFormatting format) {
        return format.m_126665_() == null ? null : new TextColor(format.m_126665_(), format.name().toLowerCase(Locale.ROOT));
    }

    public static TextColor m_131268_(String text) {
        if (text == null) {
            return null;
        }
        if (text.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        try {
            // Accepts colour names in any case, where Minecraft matches only its lower-case colour
            // names.
            return m_131270_(ChatFormatting.valueOf(text.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int m_131265_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name != null ? name : String.format("#%06X", value);
    }
}
