package org.bridatro.pointblankevents.ribbon;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The look of a ribbon: texture, blend mode, colour, alpha, width, lifetime, fade
 * and light.
 */
///
/// This is plain data (a record); one instance can be shared by any number of ribbons.
///
/// ### Tapering
///
/// `widthStart` / `widthEnd` lerp along the trail. `fadeIn` / `fadeOut` do the same for
/// opacity at the two ends.
///
/// ### Orientation
///
/// - [blades] draws the strip as a cross of n planes;
/// - [faceHalfWidth] adds a quad at the trail's head;
/// - [uvTiles] / [uvScrollPerSecond] / [bladeMinU]..[bladeMaxU] / [faceMinU]..[faceMaxU]
/// control how the texture is mapped onto the blades and the face.
public record RibbonStyle(
        // The resource location of the texture
        @NotNull ResourceLocation texture,
        // The transparency mode the ribbon is drawn with
        @NotNull Blend blend,
        // Whether the ribbon is obscured by blocks, or always drawn over them.
        boolean depthTest,
        // The colour of the trail, as `0xRRGGBB`.
        int color,
        // The maximum opacity of the trail, from 0 to 1.
        float alpha,
        // The width of the trail at its start, in blocks.
        float widthStart,
        // The width of the trail at its end.
        float widthEnd,
        // Fraction of the trail's length at its start over which opacity rises from
        // 0 to full.
        float fadeIn,
        // Fraction at the end over which opacity returns to 0.
        float fadeOut,
        // How many milliseconds a trail lives.
        long lifetimeMillis,
        // Perpendicular blades to draw; 0 is only allowed when a head face is drawn.
        int blades,
        // How finely the trail is subdivided.
        int subdivisions,
        // The packed light to render with.
        int light,
        // Relative draw priority.
        float priority,
        // Full turns the cross blades spin by over the trail's lifetime.
        float spinTurns,
        // Half-width of the quad drawn at the trail's head, in blocks; 0 means no face.
        float faceHalfWidth,
        // Texture repeats along the trail.
        float uvTiles,
        // UV scroll in U repeats per second.
        float uvScrollPerSecond,
        // U range used by the blades.
        float bladeMinU,
        float bladeMaxU,
        // U range used by the head face.
        float faceMinU,
        float faceMaxU,
        // How many blocks per second the head of a travelling trail advances; 0 means the
        // trail is not travelling.
        float travelSpeed,
        // The cap on the drawn portion of a travelling trail, in blocks; 0 means uncapped.
        float trailLength,
        // Lead distance of a travelling trail's head, in blocks; it is not counted in the
        // travel time.
        float headLead
) {

    /** Packed full-bright light. */
    public static final int FULL_BRIGHT = 0x00F000F0;

    /** How many cross blades the API allows. */
    public static final int MAX_BLADES = 16;

    /** The ceiling on [#subdivisions]. */
    public static final int MAX_SUBDIVISIONS = 64;

    /** The ceiling / floor on [#uvTiles]. */
    public static final float MAX_UV_TILES = 64F;
    /**
     * The floor keeps uvTiles above zero, so the texture always repeats a positive number of times
     * along the trail.
     */
    public static final float MIN_UV_TILES = 0.01F;

    /** The ceiling on the magnitudes of [#spinTurns] / [#uvScrollPerSecond]. */
    public static final float MAX_SPIN_TURNS = 64F;

    /** Ceiling on [#travelSpeed], in blocks per second. */
    public static final float MAX_TRAVEL_SPEED = 100_000F;

    /** Tracer travel speed, in blocks per second. */
    public static final float POINTBLANK_TRACER_SPEED = 300F;

    /** The stock texture: `pointblank:textures/effect/tracers2.png`. */
    public static final ResourceLocation DEFAULT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("pointblank", "textures/effect/tracers2.png");

    /**
     * The default style: a warm-tinted, additive, depth-tested, brief two-blade trail with a
     * head face. Emitters that want a different look pass their own.
     */
    public static final RibbonStyle DEFAULT = builder()
            .color(0xFFD9A0)
            .width(0.1F, 0.1F)
            .fade(0, 0.6F)
            .lifetimeMillis(200)
            .blades(2)
            .spinTurns(3)
            .bladeRegion(0, 0.75F)
            .faceHalfWidth(0.05F)
            .faceRegion(0.75F, 1)
            .build();

    /**
     * Normalises the record fields.
     */
    public RibbonStyle {
        // Null texture or blend is replaced here rather than rejected, so a builder given null
        // still produces a drawable style.
        texture = texture == null ? DEFAULT_TEXTURE : texture;
        blend = blend == null ? Blend.ADDITIVE : blend;
        // Only the low 24 bits are kept, so a stray alpha byte is dropped: 0xFF123456 becomes
        // 0x123456, and red()/green()/blue() never see it.
        color &= 0x00FFFFFF;
        alpha = Mth.m_14036_(alpha, 0, 1);
        widthStart = Math.max(0, widthStart);
        widthEnd = Math.max(0, widthEnd);
        fadeIn = Mth.m_14036_(fadeIn, 0, 1);
        // The upper bound depends on fadeIn, so fadeIn must be normalised first. Bounding fadeOut
        // by 1 - fadeIn keeps the two fade zones within the trail's length.
        fadeOut = Mth.m_14036_(fadeOut, 0, 1 - fadeIn);
        // A lifetime of at least 1 ms keeps uvScrollAt and every lifetime-based fraction from
        // working over an empty span. For example, 1 ms scaled by 0.5 truncates to 0 and comes
        // back as 1.
        lifetimeMillis = Math.max(1, lifetimeMillis);
        subdivisions = Mth.m_14045_(subdivisions, 1, MAX_SUBDIVISIONS);
        priority = Math.max(0, priority);
        spinTurns = Mth.m_14036_(spinTurns, -MAX_SPIN_TURNS, MAX_SPIN_TURNS);
        // This must run before the blades line, which reads the already non-negative faceHalfWidth
        // to decide whether zero blades are allowed.
        faceHalfWidth = Math.max(0, faceHalfWidth);
        // Zero blades are allowed only when a head face is drawn; otherwise at least one
        blades = Mth.m_14045_(blades, faceHalfWidth > 0 ? 0 : 1, MAX_BLADES);
        uvTiles = Mth.m_14036_(uvTiles, MIN_UV_TILES, MAX_UV_TILES);
        // Scroll speed shares the spin ceiling, so both are bounded by MAX_SPIN_TURNS in
        // magnitude.
        uvScrollPerSecond = Mth.m_14036_(uvScrollPerSecond, -MAX_SPIN_TURNS, MAX_SPIN_TURNS);
        bladeMinU = Mth.m_14036_(bladeMinU, 0, 1);
        bladeMaxU = Mth.m_14036_(bladeMaxU, 0, 1);
        faceMinU = Mth.m_14036_(faceMinU, 0, 1);
        faceMaxU = Mth.m_14036_(faceMaxU, 0, 1);
        travelSpeed = Mth.m_14036_(travelSpeed, 0, MAX_TRAVEL_SPEED);
        trailLength = Math.max(0, trailLength);
        headLead = Math.max(0, headLead);
    }

    public static @NotNull Builder builder() {
        return new Builder();
    }

    public @NotNull Builder toBuilder() {
        return new Builder(this);
    }

    /** Returns a copy with [#color] replaced by the given `0xRRGGBB` value. */
    public @NotNull RibbonStyle withColor(int packedColor) {
        // The new colour goes through the constructor again, so any alpha byte in packedColor is
        // dropped.
        return toBuilder().color(packedColor).build();
    }

    /**
     * Returns a copy whose [#lifetimeMillis] is scaled by `scale`.
     */
    public @NotNull RibbonStyle withLifetimeScaled(float scale) {
        // <= 0 would zero the lifetime (dropping the trail); 1 is a no-op
        if (scale <= 0 || scale == 1) return this;
        // The product is taken in double to avoid long overflow. For example, 200 ms scaled by 1.5
        // gives 300 ms, and travel speed 300 becomes 200 blocks per second.
        long scaledLifetime = (long) Math.min(Long.MAX_VALUE,
                (double) lifetimeMillis * scale);
        // The travel speed is scaled inversely so the head covers the same distance
        return toBuilder().lifetimeMillis(scaledLifetime).travelSpeed(travelSpeed / scale).build();
    }

    /** Returns a copy whose [#travelSpeed] is replaced by `speed` (`<=0` = not travelling). */
    public @NotNull RibbonStyle withTravelSpeed(float speed) {
        // Equal speeds return this same instance instead of building a copy.
        return travelSpeed == speed ? this : toBuilder().travelSpeed(speed).build();
    }

    /**
     * How long the head takes to cover `pathLength` blocks at [#travelSpeed].
     *
     * <p>The first {@link #headLead} blocks of the path are not counted.</p>
     *
     * @return `0` when this style has no travel, or for a non-positive length.
     */
    public long travelMillisFor(double pathLength) {
        if (!hasTravel() || pathLength <= 0) return 0L;
        // hasTravel() has already ensured travelSpeed > 0, so the division is defined. For
        // example, a 60-block path with a 10-block lead at 300 blocks per second gives 50 / 300 *
        // 1000, about 166 ms. A path shorter than the lead gives 0.
        double travel = Math.max(0, pathLength - headLead) / travelSpeed * 1000D;
        return (long) Math.min(Long.MAX_VALUE, travel);
    }

    /** Returns a copy whose [#headLead] is replaced by `lead`. */
    public @NotNull RibbonStyle withHeadLead(float lead) {
        return headLead == lead ? this : toBuilder().headLead(lead).build();
    }

    /**
     * Returns a copy whose lifetime is extended by the travel time over `pathLength`.
     *
     * @return an unchanged style when this one has no travel, or the path is non-positive.
     */
    public @NotNull RibbonStyle withTravelOver(double pathLength) {
        long travel = travelMillisFor(pathLength);
        // The travel time is added to the existing lifetime. For example, DEFAULT (200 ms) at
        // tracer speed 300 over a 60-block path lives 400 ms.
        return travel <= 0 ? this : toBuilder().lifetimeMillis(travel + lifetimeMillis).build();
    }

    /** `true` when this is a travelling trail. */
    public boolean hasTravel() {
        return travelSpeed > 0;
    }

    /** The red component, 0-1. */
    public float red() {
        // DEFAULT's 0xFFD9A0 gives red 255/255 = 1.0, green 217/255 ≈ 0.851 and blue 160/255 ≈
        // 0.627.
        return ((color >> 16) & 0xFF) / 255F;
    }

    /** The green component, 0-1. */
    public float green() {
        return ((color >> 8) & 0xFF) / 255F;
    }

    /** The blue component, 0-1. */
    public float blue() {
        return (color & 0xFF) / 255F;
    }

    /** The width at position `t`, 0 at the start of the trail to 1 at its end. */
    public float widthAt(float t) {
        return Mth.m_14179_(Mth.m_14036_(t, 0F, 1F), widthStart, widthEnd);
    }

    /**
     * Whether this style asks for the head face.
     */
    public boolean hasFace() {
        return faceHalfWidth > 0;
    }

    /** `true` when the plain (do-nothing) UV treatment is in effect. */
    public boolean hasPlainUv() {
        // The exact float comparison works because the builder defaults are exactly 1 and 0, and
        // copies carry these values through unchanged.
        return uvTiles == 1F && uvScrollPerSecond == 0F;
    }

    /**
     * Horizontal texture scroll, in repeats, at lifetime fraction `progress`.
     *
     * @return the U offset to add to a waypoint's baseline U.
     */
    public float uvScrollAt(float progress) {
        // Scroll grows with both progress and lifetime. For example, 2 repeats per second at
        // progress 0.5 over 200 ms gives 2 * 0.5 * 0.2 = 0.2 repeats.
        return uvScrollPerSecond * progress * (lifetimeMillis / 1000F);
    }

    /**
     * The cumulative spin of the blades at `progress`, in radians.
     */
    public float spinRadiansAt(float progress) {
        // 6.2831855F is 2π as a float. For example, spinTurns 3 at progress 0.5 gives 3π ≈ 9.42
        // radians.
        return 6.2831855F * spinTurns * progress;
    }

    /**
     * The opacity at position `progress` along the trail, 0 (start) through 1 (end).
     */
    public float fadeAt(float progress) {
        // At the very ends, opacity is 0 only when that end has a fade zone, and full otherwise.
        if (progress <= 0) return fadeIn > 0 ? 0 : 1;
        if (progress >= 1) return fadeOut > 0 ? 0 : 1;
        float a = 1;
        // Rises linearly across the fade-in zone. For example, with fadeIn 0.2, progress 0.1 gives
        // 0.5.
        if (fadeIn > 0 && progress < fadeIn) a = progress / fadeIn;
        // Taking the minimum lets the smaller value win where the zones meet. For example,
        // DEFAULT's fadeOut 0.6 at progress 0.7 gives (1 - 0.7) / 0.6 = 0.5.
        if (fadeOut > 0 && progress > 1 - fadeOut) a = Math.min(a, (1 - progress) / fadeOut);
        return Mth.m_14036_(a, 0, 1);
    }

    public @NotNull ResourceLocation texture() {
        return texture;
    }

    public @NotNull Blend blend() {
        return blend;
    }

    public enum Blend {

        /** Straight alpha blending. */
        NORMAL("normal"),

        /** Adds to the background. */
        ADDITIVE("additive");

        private final String serializedName;

        Blend(@NotNull String serializedName) {
            this.serializedName = serializedName;
        }

        public @NotNull String serializedName() {
            return serializedName;
        }

        /**
         * Parses a blend mode by name, ignoring case and surrounding whitespace. Unknown or
         * missing names fall back to [#ADDITIVE].
         */
        public static @NotNull Blend parse(@Nullable String name) {
            if (name != null) {
                for (Blend blend : values()) {
                    // Matching is on the serialized name, trimmed and case-insensitive, so "
                    // Normal " parses as NORMAL.
                    if (blend.serializedName.equalsIgnoreCase(name.trim())) return blend;
                }
            }
            return ADDITIVE;
        }

        public static @NotNull String describe(@NotNull Blend blend) {
            // Locale.ROOT keeps the lowercased name independent of the default locale; under a
            // Turkish locale, for example, 'I' would lowercase differently.
            return blend.serializedName.toLowerCase(Locale.ROOT);
        }
    }

    public static final class Builder {

        /**
         * These defaults are the starting point for builder(). DEFAULT overrides most of them, so
         * the two styles differ.
         */
        private ResourceLocation texture = DEFAULT_TEXTURE;
        private Blend blend = Blend.ADDITIVE;
        private boolean depthTest = true;
        private int color = 0xFFFFFF;
        private float alpha = 1F;
        private float widthStart = 0.03F;
        private float widthEnd = 0.05F;
        private float fadeIn;
        private float fadeOut;
        private long lifetimeMillis = 220L;
        private int blades = 1;
        private int subdivisions = 1;
        private int light = RibbonStyle.FULL_BRIGHT;
        private float priority = 1F;
        private float spinTurns;
        private float faceHalfWidth;
        private float uvTiles = 1F;
        private float uvScrollPerSecond;
        private float bladeMinU;
        private float bladeMaxU = 1F;
        private float faceMinU;
        private float faceMaxU = 1F;
        private float travelSpeed;
        private float trailLength;
        private float headLead;

        private Builder() {}

        /**
         * This copies already-normalised fields, so toBuilder().build() gives back an equal style.
         */
        private Builder(@NotNull RibbonStyle style) {
            this.texture = style.texture();
            this.blend = style.blend();
            this.depthTest = style.depthTest();
            this.color = style.color();
            this.alpha = style.alpha();
            this.widthStart = style.widthStart();
            this.widthEnd = style.widthEnd();
            this.fadeIn = style.fadeIn();
            this.fadeOut = style.fadeOut();
            this.lifetimeMillis = style.lifetimeMillis();
            this.blades = style.blades();
            this.subdivisions = style.subdivisions();
            this.light = style.light();
            this.priority = style.priority();
            this.spinTurns = style.spinTurns();
            this.faceHalfWidth = style.faceHalfWidth();
            this.uvTiles = style.uvTiles();
            this.uvScrollPerSecond = style.uvScrollPerSecond();
            this.bladeMinU = style.bladeMinU();
            this.bladeMaxU = style.bladeMaxU();
            this.faceMinU = style.faceMinU();
            this.faceMaxU = style.faceMaxU();
            this.travelSpeed = style.travelSpeed();
            this.trailLength = style.trailLength();
            this.headLead = style.headLead();
        }

        public @NotNull Builder texture(@NotNull ResourceLocation value) {
            texture = value;
            return this;
        }

        public @NotNull Builder blend(@NotNull Blend value) {
            blend = value;
            return this;
        }

        public @NotNull Builder depthTest(boolean value) {
            depthTest = value;
            return this;
        }

        public @NotNull Builder color(int value) {
            color = value;
            return this;
        }

        public @NotNull Builder alpha(float value) {
            alpha = value;
            return this;
        }

        public @NotNull Builder width(float start, float end) {
            widthStart = start;
            widthEnd = end;
            return this;
        }

        public @NotNull Builder fade(float in, float out) {
            fadeIn = in;
            fadeOut = out;
            return this;
        }

        public @NotNull Builder lifetimeMillis(long value) {
            lifetimeMillis = value;
            return this;
        }

        public @NotNull Builder blades(int value) {
            blades = value;
            return this;
        }

        public @NotNull Builder subdivisions(int value) {
            subdivisions = value;
            return this;
        }

        public @NotNull Builder light(int value) {
            light = value;
            return this;
        }

        public @NotNull Builder priority(float value) {
            priority = value;
            return this;
        }

        public @NotNull Builder spinTurns(float value) {
            spinTurns = value;
            return this;
        }

        public @NotNull Builder faceHalfWidth(float value) {
            faceHalfWidth = value;
            return this;
        }

        public @NotNull Builder uv(float tiles, float scrollPerSecond) {
            uvTiles = tiles;
            uvScrollPerSecond = scrollPerSecond;
            return this;
        }

        public @NotNull Builder bladeRegion(float minU, float maxU) {
            bladeMinU = minU;
            bladeMaxU = maxU;
            return this;
        }

        public @NotNull Builder faceRegion(float minU, float maxU) {
            faceMinU = minU;
            faceMaxU = maxU;
            return this;
        }

        /** Sets [#travelSpeed]: blocks/second at which the head advances (0 = not travelling). */
        public @NotNull Builder travelSpeed(float value) {
            travelSpeed = value;
            return this;
        }

        /** Sets [#trailLength]: the cap on the drawn portion of a travelling trail (0 = uncapped). */
        public @NotNull Builder trailLength(float value) {
            trailLength = value;
            return this;
        }

        /** Sets [#headLead]: the head's lead distance, in blocks, for a travelling trail. */
        public @NotNull Builder headLead(float value) {
            headLead = value;
            return this;
        }

        /**
         * Every value passes through the record constructor here, so nothing a setter stores
         * reaches the record un-normalised.
         */
        public @NotNull RibbonStyle build() {
            return new RibbonStyle(texture, blend, depthTest, color, alpha, widthStart,
                    widthEnd, fadeIn, fadeOut, lifetimeMillis, blades, subdivisions, light,
                    priority, spinTurns, faceHalfWidth, uvTiles, uvScrollPerSecond,
                    bladeMinU, bladeMaxU, faceMinU, faceMaxU, travelSpeed, trailLength, headLead);
        }
    }
}
