/*
 * Maps each named gun skin to a fixed set of overlay parameters and turns it into a GunOverlay on
 * demand. Each constant pairs a GunOverlayEffect with two RGB colours and three floats (speed,
 * intensity, scale), and several constants share an effect and differ only in those numbers.
 * Lookups go through id(), the lowercased constant name, which byId matches and ids lists, so
 * renaming a constant changes its external id. toOverlay copies the stored values into a new
 * GunOverlay; callers can replace speed, scale and pixelation for one call, but never the colours
 * or intensity.
 */
package org.bridatro.pointblankevents.register;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.util.GunOverlay;

/**
 * One curated gun skin. A preset bundles an {@link GunOverlayEffect} with a colour pair, an animation speed,
 * an intensity, and a texture scale so a single effect can read as a bunch of distinct skins ("pack-a-punch"
 * vs "frostbite" vs "blood moon" are all the {@link GunOverlayEffect#ENERGY energy} effect with different
 * colours).
 */
public enum GunOverlayPreset {
    /**
     * Arguments are effect, colorA, colorB, speed, intensity, scale, in constructor order. Colours
     * are written as six hex digits, so their top byte is zero. PACK_A_PUNCH, FROSTBITE and
     * BLOOD_MOON all use ENERGY, so only these numbers set them apart.
     */
    PACK_A_PUNCH        (GunOverlayEffect.ENERGY, 0x00E5FF, 0x7A00FF, 1.0f, 1.0f, 3.0f),
    FROSTBITE           (GunOverlayEffect.ENERGY, 0xBFF4FF, 0x2C7BFF, 0.6f, 0.9f, 5.0f),
    BLOOD_MOON          (GunOverlayEffect.ENERGY, 0xFF2A2A, 0x35000A, 0.8f, 1.0f, 2.5f),
    BLUE_FIRE           (GunOverlayEffect.FIRE,   0x35C6FF, 0x00196E, 1.0f, 1.0f, 16.0f),
    SOUL_FIRE           (GunOverlayEffect.FIRE,   0x3BF0E4, 0x081E4A, 0.75f, 0.95f, 12.0f),
    WITCHFIRE           (GunOverlayEffect.FIRE,   0x8CFF2E, 0x0B3A00, 1.15f, 1.0f, 16.0f),
    HELLFIRE            (GunOverlayEffect.FIRE,   0xFF2E12, 0x1A0000, 0.85f, 1.0f, 10.0f),
    SHADOWFLAME         (GunOverlayEffect.FIRE,   0xB14BFF, 0x120022, 0.9f, 0.95f, 14.0f),
    CHROME              (GunOverlayEffect.SHIMMER, 0xE8F4FF, 0xFFFFFF, 1.0f, 0.85f, 8.0f),
    MIDAS               (GunOverlayEffect.SHIMMER, 0xFFC93C, 0xFFF3C0, 0.8f, 0.95f, 6.0f),
    OIL_SLICK           (GunOverlayEffect.SHIMMER, 0x2BFFC6, 0xB03BFF, 0.6f, 0.9f, 3.0f),
    CORRUPTED           (GunOverlayEffect.GLITCH, 0xFF2D95, 0x24F0FF, 1.0f, 0.9f, 12.0f),
    CURSED              (GunOverlayEffect.GLITCH, 0x9B00FF, 0x0A0014, 0.7f, 1.0f, 8.0f),
    TOXIC               (GunOverlayEffect.PLASMA, 0xB6FF00, 0x1E5A00, 0.9f, 1.0f, 7.0f),
    IONISED             (GunOverlayEffect.PLASMA, 0x6A3BFF, 0xFF3BC6, 0.5f, 0.95f, 4.0f),
    ABYSS               (GunOverlayEffect.PLASMA, 0x8A00FF, 0x00060E, 0.55f, 1.0f, 5.0f),
    HOLOGRAM            (GunOverlayEffect.HOLOGRAM, 0x4FD8FF, 0xE8FDFF, 1.0f, 0.95f, 24.0f),
    HARD_LIGHT          (GunOverlayEffect.HOLOGRAM, 0xFFA83C, 0xFFF0C8, 0.7f, 1.0f, 14.0f),
    PRISMATIC           (GunOverlayEffect.FOIL, 0xFF4FD8, 0xFFFFFF, 1.0f, 0.9f, 20.0f),
    COLD_FOIL           (GunOverlayEffect.FOIL, 0x3FE0FF, 0xEAF6FF, 0.8f, 0.85f, 34.0f),
    GOLD                (GunOverlayEffect.REFLECTIVE, 0xFFB627, 0xFFF3C4, 1.0f, 1.0f, 7.0f),
    PLATINUM            (GunOverlayEffect.REFLECTIVE, 0xDCE6F0, 0xFFFFFF, 1.0f, 1.0f, 10.0f),
    SILVER              (GunOverlayEffect.REFLECTIVE, 0xC2CEDA, 0xF8FCFF, 1.0f, 1.0f, 6.0f),
    COPPER              (GunOverlayEffect.REFLECTIVE, 0xD97742, 0xFFC9A0, 1.0f, 1.0f, 4.0f),
    SINGULARITY         (GunOverlayEffect.BLACKHOLE, 0xFFB25A, 0x7A2BFF, 1.0f, 1.0f, 5.0f),
    EVENT_HORIZON       (GunOverlayEffect.BLACKHOLE, 0x6FD8FF, 0x1B0068, 0.55f, 1.0f, 2.5f),
    TAKEN               (GunOverlayEffect.TAKEN, 0xEAF6FF, 0x05030A, 1.0f, 1.0f, 18.0f),
    ASCENDANT           (GunOverlayEffect.TAKEN, 0xFFC8F5, 0x140030, 0.7f, 1.0f, 9.0f),
    NEGATIVE            (GunOverlayEffect.INVERTED, 0x00FFD5, 0xFF00A8, 1.0f, 1.0f, 3.0f),
    SOLARISED           (GunOverlayEffect.INVERTED, 0xFFC24A, 0x1B2E8C, 0.45f, 0.95f, 1.5f),
    NEBULA              (GunOverlayEffect.NEBULA, 0xFF6BD6, 0x2B1E8C, 1.0f, 1.0f, 3.0f),
    ORION               (GunOverlayEffect.NEBULA, 0xFF8A3C, 0x5C1200, 0.7f, 1.0f, 2.0f),
    VEIL                (GunOverlayEffect.NEBULA, 0x5CFFE0, 0x08324F, 1.3f, 1.0f, 5.5f),
    WITCH_HEAD          (GunOverlayEffect.NEBULA, 0x8CFFB0, 0x06121F, 0.55f, 1.0f, 4.0f),
    GLACIER             (GunOverlayEffect.FROST, 0x41E3FF, 0x9CD1F2, 0.55f, 1.0f, 6.0f),
    PERMAFROST          (GunOverlayEffect.FROST, 0xEAFBFF, 0xB4D6E8, 0.35f, 1.0f, 10.0f),
    BLACK_ICE           (GunOverlayEffect.FROST, 0x7FA0FF, 0x0A1420, 0.45f, 1.0f, 3.5f),
    MOLTEN_CORE         (GunOverlayEffect.MAGMA, 0xFF4104, 0x1B130F, 0.65f, 1.0f, 5.5f),
    OBSIDIAN            (GunOverlayEffect.MAGMA, 0xC41A00, 0x08060C, 0.4f, 1.0f, 3.5f),
    CINDER              (GunOverlayEffect.MAGMA, 0xFFB01F, 0x2B120A, 0.95f, 1.0f, 9.0f),
    VEX_CIRCUIT         (GunOverlayEffect.ALIEN_GLYPHS, 0x1FFF6B, 0x9EFAFF, 0.85f, 0.95f, 4.0f),
    RUNIC               (GunOverlayEffect.ALIEN_GLYPHS, 0xFFC24A, 0xFFF0C8, 0.5f, 0.95f, 2.5f),
    MAINFRAME           (GunOverlayEffect.ALIEN_GLYPHS, 0x2BE8FF, 0xEAFEFF, 1.25f, 1.0f, 8.0f),
    ARC_STAFF           (GunOverlayEffect.ARC_ELECTRICITY, 0x1FADFF, 0xA638FF, 1.15f, 1.0f, 7.0f),
    TESLA               (GunOverlayEffect.ARC_ELECTRICITY, 0xEAF4FF, 0x4A7BFF, 0.8f, 1.0f, 4.0f),
    OVERCHARGE          (GunOverlayEffect.ARC_ELECTRICITY, 0xFFE94A, 0xFF7A1F, 1.55f, 1.0f, 11.0f),
    /**
     * From here on the colour-grading presets mostly use speed 0.0. Within BRIGHTNESS, CONTRAST,
     * SATURATION and FILM_CURVE the presets share white and black colours, so scale is the only
     * value that differs, e.g. SUN_BLEACHED 1.5 versus NIGHT_OPS 0.55.
     */
    SUN_BLEACHED        (GunOverlayEffect.BRIGHTNESS, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 1.5f),
    NIGHT_OPS           (GunOverlayEffect.BRIGHTNESS, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 0.55f),
    COMIC_INK           (GunOverlayEffect.CONTRAST, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 1.9f),
    WASHED_OUT          (GunOverlayEffect.CONTRAST, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 0.55f),
    VIVID               (GunOverlayEffect.SATURATION, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 1.85f),
    MUTED               (GunOverlayEffect.SATURATION, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 0.5f),
    MONOCHROME          (GunOverlayEffect.SATURATION, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 0.0f),
    TEAL_ORANGE         (GunOverlayEffect.SHADOW_HIGHLIGHT, 0x00323C, 0xFFB870, 0.0f, 1.0f, 1.0f),
    NOIR_BLUE           (GunOverlayEffect.SHADOW_HIGHLIGHT, 0x001F47, 0xC8DCFF, 0.0f, 1.0f, 1.4f),
    DUSK                (GunOverlayEffect.SHADOW_HIGHLIGHT, 0x1B0038, 0xFFD27A, 0.0f, 1.0f, 0.8f),
    CINEMATIC           (GunOverlayEffect.FILM_CURVE, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 1.18f),
    PRINT_FILM          (GunOverlayEffect.FILM_CURVE, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 1.55f),
    FLAT_LOG            (GunOverlayEffect.FILM_CURVE, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 0.75f),
    SEPIA               (GunOverlayEffect.GRADIENT_MAP, 0x2B1A0A, 0xFFE6BC, 0.0f, 1.0f, 1.0f),
    CYBERPUNK           (GunOverlayEffect.GRADIENT_MAP, 0x16003C, 0x00F0FF, 0.0f, 1.0f, 1.25f),
    BLUEPRINT           (GunOverlayEffect.GRADIENT_MAP, 0x001B4A, 0xE8F4FF, 0.0f, 1.0f, 1.1f),
    COMPLEMENT          (GunOverlayEffect.HUE_SHIFT, 0xFFFFFF, 0x000000, 0.0f, 1.0f, 180.0f),
    /**
     * SPECTRUM_CYCLE is the one HUE_SHIFT preset with a non-zero speed and a zero scale, the
     * reverse of COMPLEMENT's speed 0.0 and scale 180.0.
     */
    SPECTRUM_CYCLE      (GunOverlayEffect.HUE_SHIFT, 0xFFFFFF, 0x000000, 1.0f, 1.0f, 0.0f),
    WOODLAND            (GunOverlayEffect.SELECTIVE_COLOR, 0x9C7A4A, 0x4A5A22, 0.0f, 1.0f, 0.3f),
    ARCTIC              (GunOverlayEffect.SELECTIVE_COLOR, 0x50565C, 0xE4EEF8, 0.0f, 1.0f, 0.35f),
    BLOOD_STEEL         (GunOverlayEffect.SELECTIVE_COLOR, 0x50565C, 0x8A1016, 0.0f, 1.0f, 0.3f);

    /**
     * Fixed per constant when the class loads. toOverlay reads all of them, but only speed and
     * scale can be swapped for a single call.
     */
    private final GunOverlayEffect effect;
    private final int colorA, colorB;
    private final float speed, intensity, scale;

    GunOverlayPreset(@NotNull GunOverlayEffect effect, int colorA, int colorB, float speed, float intensity, float scale) {
        this.effect = effect;
        this.colorA = colorA;
        this.colorB = colorB;
        this.speed = speed;
        this.intensity = intensity;
        this.scale = scale;
    }

    /** Lowercase identifier of this preset. */
    @NotNull
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The overlay effect behind this preset. */
    @NotNull
    public GunOverlayEffect effect() {
        return effect;
    }

    /** Resolve to a runtime {@link GunOverlay}, with optional speed and scale overrides. */
    @NotNull
    public GunOverlay toOverlay(int seed, @Nullable Float speedOverride, @Nullable Float scaleOverride) {
        // Passes null for pixelation, so the four-argument overload falls back to
        // GunOverlay.DEFAULT_PIXELATION.
        return toOverlay(seed, speedOverride, scaleOverride, null);
    }

    /** Resolve to a runtime {@link GunOverlay} including the pixelation block size override. */
    @NotNull
    public GunOverlay toOverlay(int seed, @Nullable Float speedOverride, @Nullable Float scaleOverride,
                                @Nullable Float pixelationOverride) {
        // Each null override falls back to the preset's stored value, while intensity and both
        // colours always come from the preset. Example: SOUL_FIRE.toOverlay(7, 2.0f, null, null)
        // gives speed 2.0, intensity 0.95, scale 12.0, default pixelation and seed 7. A new
        // GunOverlay is built on every call.
        return new GunOverlay(effect, colorA, colorB,
                speedOverride != null ? speedOverride : speed,
                intensity,
                scaleOverride != null ? scaleOverride : scale,
                pixelationOverride != null ? pixelationOverride : GunOverlay.DEFAULT_PIXELATION,
                seed);
    }

    /**
     * Trims and lowercases the input, then scans values() in declaration order and compares each
     * id(). Null, blank or unmatched input returns null rather than throwing. Example: "
     * Blood_Moon " becomes "blood_moon" and returns BLOOD_MOON, while "blood-moon" returns null
     * because hyphens are never turned into underscores.
     */
    @Nullable
    public static GunOverlayPreset byId(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        String needle = id.trim().toLowerCase(Locale.ROOT);
        for (GunOverlayPreset preset : values()) {
            if (preset.id().equals(needle)) return preset;
        }
        return null;
    }

    /** All preset ids, in declaration order. */
    @NotNull
    public static String[] ids() {
        // Builds a new array on every call, so callers may change it freely; entry i is the id of
        // values()[i].
        GunOverlayPreset[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id();
        return ids;
    }
}
