package org.bridatro.pointblankevents.essence;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A streak of particles that flies between two anchors of the encounter.
 *
 * <p>The endpoints are data, so one primitive serves every use; which way the streak flies
 * depends only on its anchors. All numeric fields are clamped on construction.</p>
 */
public record EssenceFlight(
        @NotNull EssenceAnchor from,
        @NotNull EssenceAnchor to,
        @NotNull EssenceArc arc,
        int motes,
        double bow,
        int hops,
        double turns,
        double wander,
        double speed,
        double sourceSpread,
        double arrivalOffset,
        int color,
        float width,
        long lifetimeMillis,
        long staggerMillis
) {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Upper bound on motes per flight. */
    public static final int MAX_MOTES = 16;
    /** How far a mote may stray from the straight line. */
    public static final double MAX_BOW = 8.0;
    public static final int MAX_HOPS = 12;
    public static final double MAX_TURNS = 8.0;
    public static final long MAX_LIFETIME_MILLIS = 4000L;
    /** Upper bound on the speed a mote is carried at. */
    public static final double MAX_SPEED = 128.0;
    /** Upper bound on the source spread and arrival offset. */
    public static final double MAX_OFFSET = 4.0;
    public static final float MAX_WIDTH = 1.0F;

    /** The one named preset: from the hit point back to the shooter along an arc. */
    public static final EssenceFlight LIFESTEAL = new EssenceFlight(
            EssenceAnchor.HIT, EssenceAnchor.SHOOTER, EssenceArc.ARC,
            1, 1.4, 3, 2.0, 0.45, 14.0, 0.2, 0,
            0xFF4D6A, 0.18F, 900L, 70L
    );

    /**
     * Clamping means bad input never throws. For example, motes 0 becomes 1, speed 0.5 becomes
     * 1.0, and lifetimeMillis 10 becomes 50.
     */
    public EssenceFlight {
        motes = Mth.m_14045_(motes, 1, MAX_MOTES);
        bow = Mth.m_14008_(bow, 0.0, MAX_BOW);
        hops = Mth.m_14045_(hops, 1, MAX_HOPS);
        turns = Mth.m_14008_(turns, 0.0, MAX_TURNS);
        wander = Mth.m_14008_(wander, 0.0, 1.0);
        speed = Mth.m_14008_(speed, 1.0, MAX_SPEED);
        sourceSpread = Mth.m_14008_(sourceSpread, 0.0, MAX_OFFSET);
        arrivalOffset = Mth.m_14008_(arrivalOffset, 0.0, MAX_OFFSET);
        // Drops any alpha byte, so 0xFFFF4D6A becomes 0xFF4D6A.
        color &= 0x00FFFFFF;
        width = Mth.m_14036_(width, 0.01F, MAX_WIDTH);
        lifetimeMillis = Math.min(MAX_LIFETIME_MILLIS, Math.max(50L, lifetimeMillis));
        staggerMillis = Math.min(MAX_LIFETIME_MILLIS, Math.max(0L, staggerMillis));
    }

    /** Delay before mote {@code index} leaves its endpoint (zero-based). */
    public long offsetMillisFor(int index) {
        // A negative index counts as mote 0. With LIFESTEAL's 70 ms stagger, mote 2 leaves at 140
        // ms.
        return this.staggerMillis * Math.max(0, index);
    }

    /** The instant the last mote lands, measured from the firing. */
    public long totalMillis() {
        // With motes clamped to at least 1, the index is never negative. For example, 3 motes, 900
        // ms and 70 ms give 900 + 140 = 1040 ms; the maximum is 4000 + 15 × 4000 = 64000 ms.
        return this.lifetimeMillis + this.offsetMillisFor(this.motes - 1);
    }

    /**
     * A copy carried at a different speed; every other field is kept.
     */
    public @NotNull EssenceFlight withSpeed(double newSpeed) {
        // This goes through the constructor, so newSpeed is clamped to [1, MAX_SPEED] like every
        // other speed.
        return new EssenceFlight(
                this.from,
                this.to,
                this.arc,
                this.motes,
                this.bow,
                this.hops,
                this.turns,
                this.wander,
                newSpeed,
                this.sourceSpread,
                this.arrivalOffset,
                this.color,
                this.width,
                this.lifetimeMillis,
                this.staggerMillis
        );
    }

    /**
     * Parses the trigger sheet's {@code "essence"} object, or the {@code "lifesteal"} preset.
     * Null means the line writes no essence (and an unreadable one reports why). Fields left
     * out of an object take {@link #LIFESTEAL}'s values.
     */
    public static @Nullable EssenceFlight parse(@Nullable JsonElement declared, @NotNull String owner) {
        // JSON null is treated like an absent key.
        if (declared == null || declared.isJsonNull()) {
            return null;
        }
        // Preset names are trimmed and compared case-insensitively.
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            String name = declared.getAsString().trim();
            if ("lifesteal".equalsIgnoreCase(name)) {
                return LIFESTEAL;
            }
            LOGGER.warn("[{}] unknown essence preset '{}'; the only named one is 'lifesteal'", owner, name);
            return null;
        }
        if (!declared.isJsonObject()) {
            LOGGER.warn("[{}] essence must be an object or a preset name", owner);
            return null;
        }
        JsonObject json = declared.getAsJsonObject();
        // The defaults HIT and SHOOTER match LIFESTEAL, so an empty object gives LIFESTEAL's
        // flight.
        EssenceAnchor from = EssenceAnchor.parse(string(json, "from"), EssenceAnchor.HIT);
        EssenceAnchor to = EssenceAnchor.parse(string(json, "to"), EssenceAnchor.SHOOTER);
        if (from == to) {
            // A flight that starts where it ends has nothing to draw.
            LOGGER.warn("[{}] essence 'from' and 'to' are both '{}', which draws nothing", owner, from.serializedName());
            return null;
        }
        // Integer and long fields are truncated by casts before the constructor clamps them. For
        // example, motes 2.9 becomes 2, and a huge value saturates, then clamps to 16.
        return new EssenceFlight(
                from,
                to,
                EssenceArc.parse(string(json, "arc")),
                intOr(json, "motes", LIFESTEAL.motes()),
                doubleOr(json, "bow", LIFESTEAL.bow()),
                intOr(json, "hops", LIFESTEAL.hops()),
                doubleOr(json, "turns", LIFESTEAL.turns()),
                doubleOr(json, "wander", LIFESTEAL.wander()),
                doubleOr(json, "speed", LIFESTEAL.speed()),
                doubleOr(json, "sourceSpread", LIFESTEAL.sourceSpread()),
                doubleOr(json, "arrivalOffset", LIFESTEAL.arrivalOffset()),
                color(json, owner),
                (float) doubleOr(json, "width", LIFESTEAL.width()),
                (long) doubleOr(json, "lifetimeMillis", LIFESTEAL.lifetimeMillis()),
                (long) doubleOr(json, "staggerMillis", LIFESTEAL.staggerMillis())
        );
    }

    /** Accepts a packed int or a {@code "#RRGGBB"}/hex string. */
    private static int color(@NotNull JsonObject json, @NotNull String owner) {
        JsonElement declared = json.get("color");
        if (declared == null || !declared.isJsonPrimitive()) {
            return LIFESTEAL.color();
        }
        // A number is read as packed 0xRRGGBB, with alpha stripped as in the constructor.
        if (declared.getAsJsonPrimitive().isNumber()) {
            return declared.getAsInt() & 0x00FFFFFF;
        }
        // A boolean primitive arrives here as "true" or "false", fails to parse, and falls back
        // with a warning.
        String text = declared.getAsString().trim();
        try {
            // The '#' is optional, so "#FF4D6A" and "ff4d6a" both give 0xFF4D6A.
            return Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16) & 0x00FFFFFF;
        } catch (NumberFormatException ignored) {
            LOGGER.warn("[{}] unreadable essence colour '{}', using the default", owner, text);
            return LIFESTEAL.color();
        }
    }

    private static @Nullable String string(@NotNull JsonObject json, @NotNull String key) {
        JsonElement value = json.get(key);
        // Non-string values, such as numbers, count as absent, so the enum parser's fallback
        // applies.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    private static int intOr(@NotNull JsonObject json, @NotNull String key, int fallback) {
        // Truncates toward zero, so 3.7 becomes 3 and -0.5 becomes 0.
        return (int) doubleOr(json, key, fallback);
    }

    private static double doubleOr(@NotNull JsonObject json, @NotNull String key, double fallback) {
        JsonElement value = json.get(key);
        // A string holding a number, such as "3", counts as absent and takes the fallback.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsDouble() : fallback;
    }
}
