// Stand-in for Minecraft's Style: immutable colour, formats and click/hover events of a text component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Has no insertion text or font, both of which Minecraft's Style carries.
 */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public TextColor m_131135_() {
        return color;
    }

    public boolean m_131161_() {
        return Boolean.TRUE.equals(italic);
    }

    ClickEvent clickEvent() {
        return clickEvent;
    }

    HoverEvent hoverEvent() {
        return hoverEvent;
    }

    public Style m_131148_(TextColor color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style m_131140_(ChatFormatting format) {
        return m_131148_(format == null ? null : TextColor.m_131270_(format));
    }

    public Style m_178520_(int rgb) {
        return m_131148_(TextColor.m_131266_(rgb));
    }

    private Style m_131136_(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style m_131155_(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style m_131162_(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style m_131142_(ClickEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, event, hoverEvent);
    }

    public Style m_131144_(HoverEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, event);
    }

    public Style m_131157_(ChatFormatting format) {
        return switch (format) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            case RESET -> f_131099_;
            default -> m_131140_(format);
        };
    }

    /** This style with unset properties taken from {@code parent}. */
    Style withParent(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
            italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
            strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
            clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    Boolean boldValue() {
        return bold;
    }

    Boolean italicValue() {
        return italic;
    }

    Boolean underlinedValue() {
        return underlined;
    }

    Boolean strikethroughValue() {
        return strikethrough;
    }

    Boolean obfuscatedValue() {
        return obfuscated;
    }

    /**
     * Unset and false flags differ here, while Minecraft compares isBold() and the like, which
     * read unset as false.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(s.color, color) && java.util.Objects.equals(s.bold, bold)
            && java.util.Objects.equals(s.italic, italic) && java.util.Objects.equals(s.underlined, underlined)
            && java.util.Objects.equals(s.strikethrough, strikethrough) && java.util.Objects.equals(s.obfuscated, obfuscated)
            && java.util.Objects.equals(s.clickEvent, clickEvent) && java.util.Objects.equals(s.hoverEvent, hoverEvent);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    @Override
    public String toString() {
        // Shows only the colour and three flags, while Minecraft's toString lists every property.
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined + "}";
    }
}
