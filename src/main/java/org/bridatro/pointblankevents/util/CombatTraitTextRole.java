package org.bridatro.pointblankevents.util;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.NotNull;

/**
 * Text roles for combat trait tooltips, each pairing a chat color with a marker glyph.
 */
public enum CombatTraitTextRole {
    /**
     * Colors repeat across roles (RED, GREEN and LIGHT_PURPLE each appear twice), so only the
     * glyph tells those roles apart. The glyphs are non-ASCII, so the source encoding must support
     * them.
     */
    TRIGGER(ChatFormatting.GOLD, "▶"),
    REQUIREMENT(ChatFormatting.AQUA, ":"),
    SYNERGY(ChatFormatting.BLUE, "⧉"),
    POSITIVE(ChatFormatting.GREEN, "+"),
    NEGATIVE(ChatFormatting.RED, "−"),
    STACK(ChatFormatting.YELLOW, "×"),
    TIMING(ChatFormatting.GRAY, "⏱"),
    VARIABLE(ChatFormatting.LIGHT_PURPLE, "ƒ"),
    RESET(ChatFormatting.RED, "↺"),
    PERSISTENT(ChatFormatting.GREEN, "∞"),
    TECHNICAL(ChatFormatting.LIGHT_PURPLE, "#"),
    SEPARATOR(ChatFormatting.DARK_GRAY, "•");

    private final ChatFormatting color;
    private final String glyph;

    CombatTraitTextRole(@NotNull ChatFormatting color, @NotNull String glyph) {
        this.color = color;
        this.glyph = glyph;
    }

    /** Chat color of this role. */
    public @NotNull ChatFormatting color() { return color; }

    /** Marker glyph of this role. */
    public @NotNull String glyph() { return glyph; }
}
