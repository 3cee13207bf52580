/*
 * Lists the overlay effects, each pairing a numeric mode with default colours, speed, intensity,
 * scale and a blend. Every effect is looked up by a string id taken from its constant name: byId
 * normalizes the caller's text before comparing it with id(), and ids() lists every id so the set
 * of accepted names can be shown or checked.
 */
package org.bridatro.pointblankevents.register;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The effects a gun overlay can use, with their default parameters.
 */
public enum GunOverlayEffect {
    /**
     * Arguments in order: mode, colour A, colour B, speed, intensity and scale, then an optional
     * blend.
     */
    ENERGY(0, 0x00E5FF, 0x7A00FF, 1.0F, 1.00F, 3.0F),
    FIRE(1, 0xFF8A18, 0x6E0E00, 1.0F, 1.00F, 16.0F),
    SHIMMER(2, 0xFFE9A8, 0xFFFFFF, 1.0F, 0.90F, 6.0F),
    GLITCH(3, 0xFF2D95, 0x24F0FF, 1.0F, 0.85F, 12.0F),
    PLASMA(4, 0x1B3BFF, 0x00FF9C, 1.0F, 0.85F, 6.0F),
    HOLOGRAM(5, 0x4FD8FF, 0xE8FDFF, 1.0F, 0.95F, 24.0F),
    FOIL(6, 0xFF4FD8, 0xFFFFFF, 1.0F, 0.90F, 20.0F),
    REFLECTIVE(7, 0xC8D2DC, 0xF8FCFF, 1.0F, 1.00F, 7.0F, Blend.TRANSLUCENT),
    BLACKHOLE(8, 0xFFB25A, 0x7A2BFF, 1.0F, 1.00F, 3.5F, Blend.TRANSLUCENT),
    INVERTED(9, 0x00FFD5, 0xFF00A8, 1.0F, 1.00F, 3.0F, Blend.TRANSLUCENT),
    TAKEN(10, 0xEAF6FF, 0x05030A, 1.0F, 1.00F, 18.0F, Blend.TRANSLUCENT),
    NEBULA(11, 0xFF6BD6, 0x2B1E8C, 1.0F, 1.00F, 3.0F, Blend.TRANSLUCENT),
    FROST(13, 0x41E3FF, 0x9CD1F2, 0.55F, 1.0F, 6.0F, Blend.TRANSLUCENT),
    MAGMA(14, 0xFF4104, 0x1B130F, 0.65F, 1.0F, 5.5F, Blend.TRANSLUCENT),
    ALIEN_GLYPHS(15, 0x1FFF6B, 0x9EFAFF, 0.85F, 0.95F, 4.0F),
    ARC_ELECTRICITY(16, 0x1FADFF, 0xA638FF, 1.15F, 1.0F, 7.0F),
    BRIGHTNESS(17, 0xFFFFFF, 0x000000, 0.0F, 1.0F, 1.25F, Blend.TRANSLUCENT),
    CONTRAST(18, 0xFFFFFF, 0x000000, 0.0F, 1.0F, 1.35F, Blend.TRANSLUCENT),
    SATURATION(19, 0xFFFFFF, 0x000000, 0.0F, 1.0F, 1.40F, Blend.TRANSLUCENT),
    SHADOW_HIGHLIGHT(20, 0x001F47, 0xFFDB94, 0.0F, 1.0F, 1.0F, Blend.TRANSLUCENT),
    FILM_CURVE(21, 0xFFFFFF, 0x000000, 0.0F, 1.0F, 1.18F, Blend.TRANSLUCENT),
    GRADIENT_MAP(22, 0x0D1238, 0xFFB957, 0.0F, 1.0F, 1.0F, Blend.TRANSLUCENT),
    HUE_SHIFT(23, 0xFFFFFF, 0x000000, 0.0F, 1.0F, 30.0F, Blend.TRANSLUCENT),
    SELECTIVE_COLOR(24, 0x0DE69E, 0xFF3829, 0.0F, 1.0F, 0.28F, Blend.TRANSLUCENT),
    OVERHEAT(25, 0xFF7A29, 0x3A0C02, 1.0F, 1.0F, 6.0F);

    /**
     * Selects how an effect's output is combined with what is under it; constants that name no
     * blend get ADDITIVE.
     */
    public enum Blend {
        ADDITIVE,
        TRANSLUCENT
    }

    private final int mode;
    private final int defaultColorA;
    private final int defaultColorB;
    private final float defaultSpeed;
    private final float defaultIntensity;
    private final float defaultScale;
    private final Blend blend;

    /**
     * Delegates with Blend.ADDITIVE, so only constants that pass a Blend explicitly are
     * translucent.
     */
    GunOverlayEffect(int mode, int defaultColorA, int defaultColorB, float defaultSpeed,
                     float defaultIntensity, float defaultScale) {
        this(mode, defaultColorA, defaultColorB, defaultSpeed, defaultIntensity, defaultScale, Blend.ADDITIVE);
    }

    GunOverlayEffect(int mode, int defaultColorA, int defaultColorB, float defaultSpeed,
                     float defaultIntensity, float defaultScale, @NotNull Blend blend) {
        this.mode = mode;
        this.defaultColorA = defaultColorA;
        this.defaultColorB = defaultColorB;
        this.defaultSpeed = defaultSpeed;
        this.defaultIntensity = defaultIntensity;
        this.defaultScale = defaultScale;
        this.blend = blend;
    }

    /**
     * Uses Locale.ROOT so the id does not depend on the platform locale, e.g. ARC_ELECTRICITY
     * gives "arc_electricity".
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int mode() {
        return mode;
    }

    @NotNull
    public Blend blend() {
        return blend;
    }

    public int defaultColorA() {
        return defaultColorA;
    }

    public int defaultColorB() {
        return defaultColorB;
    }

    public float defaultSpeed() {
        return defaultSpeed;
    }

    public float defaultIntensity() {
        return defaultIntensity;
    }

    public float defaultScale() {
        return defaultScale;
    }

    @Nullable
    public static GunOverlayEffect byId(@Nullable String id) {
        // Null, empty or whitespace-only input returns null before any comparison, as does an id
        // that matches no constant.
        if (id == null || id.isBlank()) return null;
        for (GunOverlayEffect effect : values()) {
            // Trimming and lowercasing the input makes matching case-insensitive and tolerant of
            // surrounding spaces, e.g. " Fire " resolves to FIRE.
            if (effect.id().equals(id.trim().toLowerCase(Locale.ROOT))) return effect;
        }
        return null;
    }

    @NotNull
    public static String[] ids() {
        // A fresh array on each call, in declaration order, so callers may modify it without
        // affecting later calls.
        GunOverlayEffect[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id();
        return ids;
    }
}
