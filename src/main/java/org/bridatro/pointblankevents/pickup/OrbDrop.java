package org.bridatro.pointblankevents.pickup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * How many pickup orbs to drop, and what they look like and do.
 *
 * <p><b>JSON</b>. A plain string is the shortcut for the defaults;
 * an object overrides them:
 * <pre>
 * "dropOrbs": "pointblankevents:determination",
 * "dropOrbs": {
 *   "kind": "pointblankevents:determination",
 *   "count": 1,
 *   "color": 16765286,
 *   "size": 0.3,
 *   "lifetimeTicks": 600,
 *   "armTicks": 8,
 *   "spread": 0.22,
 *   "shared": false
 * }
 * </pre>
 * {@code color} accepts RGB as a number or as a hex string.
 *
 * @param kind          the id reported when an orb is collected
 * @param count         orbs scattered, 1..{@link #MAX_COUNT}
 * @param color         RGB colour of each orb
 * @param size          orb size, 0.05..{@link #MAX_SIZE}
 * @param lifetimeTicks ticks of life before it vanishes unclaimed
 * @param armTicks      ticks before anyone can collect it
 * @param spread        random launch speed scale
 * @param shared        collectable by anyone in range; otherwise only
 *                      by the owner passed when dropping
 */
public record OrbDrop(
        @NotNull ResourceLocation kind,
        int count,
        int color,
        float size,
        int lifetimeTicks,
        int armTicks,
        double spread,
        boolean shared
) {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final int MAX_COUNT = 16;
    public static final int MAX_LIFETIME_TICKS = 2400;
    public static final float MAX_SIZE = 1.0F;
    public static final double MAX_SPREAD = 2.0;
    public static final int DEFAULT_ARM_TICKS = 8;
    public static final int MAX_ARM_TICKS = 200;

    private static final int DEFAULT_COLOR = 0xFFD166;

    /**
     * The compact constructor clamps every field, so any OrbDrop is in range even when parse
     * passes raw JSON numbers: lifetime 20..2400, arm 0..200, spread 0..2, and count and size as
     * documented above.
     */
    public OrbDrop {
        count = Mth.m_14045_(count, 1, MAX_COUNT);
        // Only the low 24 bits are kept, so an ARGB value such as 0x80FFD166 becomes the RGB
        // 0xFFD166.
        color &= 0xFFFFFF;
        size = Mth.m_14036_(size, 0.05F, MAX_SIZE);
        // A lifetime of 5 becomes 20, and 9999 becomes 2400.
        lifetimeTicks = Math.min(MAX_LIFETIME_TICKS, Math.max(20, lifetimeTicks));
        armTicks = Math.min(MAX_ARM_TICKS, Math.max(0, armTicks));
        spread = Mth.m_14008_(spread, 0.0, MAX_SPREAD);
    }

    /**
     * Reads a drop declaration. Anything that cannot be read is
     * logged and yields {@code null}.
     */
    public @Nullable
    static OrbDrop parse(@Nullable JsonElement declared, @NotNull String owner) {
        if (declared == null || declared.isJsonNull()) {
            return null;
        }
        // A bare string always means one unshared orb with every default setting.
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            ResourceLocation kind = ResourceLocation.m_135820_(declared.getAsString().trim());
            if (kind == null) {
                LOGGER.warn("[{}] unreadable orb kind '{}'", owner, declared.getAsString());
                return null;
            }
            return defaults(kind);
        }
        if (!declared.isJsonObject()) {
            LOGGER.warn("[{}] dropOrbs must be an object or an orb kind", owner);
            return null;
        }
        JsonObject json = declared.getAsJsonObject();
        JsonElement rawKind = json.get("kind");
        // Only kind is required; every other key falls back to the defaults() value when absent or
        // of the wrong JSON type.
        if (rawKind == null || !rawKind.isJsonPrimitive() || !rawKind.getAsJsonPrimitive().isString()) {
            LOGGER.warn("[{}] dropOrbs is missing a 'kind'", owner);
            return null;
        }
        ResourceLocation kind = ResourceLocation.m_135820_(rawKind.getAsString().trim());
        if (kind == null) {
            LOGGER.warn("[{}] dropOrbs has an unreadable kind '{}'", owner, rawKind.getAsString());
            return null;
        }
        OrbDrop fallback = defaults(kind);
        // Numbers are read as doubles and then cast, so "count": 2.9 truncates to 2 before the
        // constructor clamps it.
        return new OrbDrop(
                kind,
                (int) doubleOr(json, "count", fallback.count()),
                color(json, owner, fallback.color()),
                (float) doubleOr(json, "size", fallback.size()),
                (int) doubleOr(json, "lifetimeTicks", fallback.lifetimeTicks()),
                (int) doubleOr(json, "armTicks", fallback.armTicks()),
                doubleOr(json, "spread", fallback.spread()),
                boolOr(json, "shared", fallback.shared()));
    }

    /** What a plain string declares: one orb with the default settings. */
    public static @NotNull
    OrbDrop defaults(@NotNull ResourceLocation kind) {
        return new OrbDrop(kind, 1, DEFAULT_COLOR, 0.3F, 600, DEFAULT_ARM_TICKS, 0.22, false);
    }

    private static int color(@NotNull JsonObject json, @NotNull String owner, int fallback) {
        JsonElement declared = json.get("color");
        if (declared == null || !declared.isJsonPrimitive()) {
            return fallback;
        }
        // Numeric colours are taken as written; the documented 16765286 equals DEFAULT_COLOR,
        // 0xFFD166.
        if (declared.getAsJsonPrimitive().isNumber()) {
            return declared.getAsInt() & 0xFFFFFF;
        }
        // Strings are hex with or without '#', so "#FFD166" and "ffd166" both give 0xFFD166;
        // anything else is logged and keeps the fallback.
        String text = declared.getAsString().trim();
        try {
            return Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16) & 0xFFFFFF;
        } catch (NumberFormatException unreadable) {
            LOGGER.warn("[{}] unreadable orb colour '{}', using the default", owner, text);
            return fallback;
        }
    }

    /**
     * Only real JSON numbers count: a numeric string such as "3" falls back to the default without
     * a warning.
     */
    private static double doubleOr(@NotNull JsonObject json, @NotNull String key, double fallback) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsDouble() : fallback;
    }

    /**
     * Only real JSON booleans count: the string "true" keeps the fallback.
     */
    private static boolean boolOr(@NotNull JsonObject json, @NotNull String key, boolean fallback) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? value.getAsBoolean() : fallback;
    }

}
