/*
 * Turns a ribbon's JSON block into an immutable definition. parse hands the style, path, glow and
 * particles sub-objects to their own readers, which start from default values and override only
 * keys of the right JSON type. A missing or mistyped field therefore keeps its default, while an
 * unreadable texture, colour or particle type also logs a warning. The compact constructor repairs
 * nulls and forces the core strip on when nothing else would be drawn; tinted yields a recoloured
 * copy, and Glow derives its overlay style from the core style.
 */
package org.bridatro.pointblankevents.ribbon;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.util.BulletTint;
import org.slf4j.Logger;

/**
 * 缎带的数据形态，由 {@link #parse} 从 JSON 读出。缺失或损坏的字段一律回落到默认值。
 *
 * @param style     样式（参见 {@link RibbonStyle}）
 * @param shape     路径形状（参见 {@link RibbonPathShape}）
 * @param glow      可选辉光层
 * @param travel    飞行方式
 * @param core      是否绘制实心核心条带
 * @param particles 沿路径发射的粒子（详见 {@link RibbonParticles}）。null 即不发射粒子。
 */
public record RibbonDefinition(@NotNull RibbonStyle style, @NotNull RibbonPathShape shape,
                               @Nullable Glow glow, @NotNull Travel travel, boolean core,
                               @Nullable RibbonParticles particles, boolean inheritBulletColor) {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** 默认定义：默认样式、直线路径、无辉光、无粒子。 */
    public static final RibbonDefinition TRACER = new RibbonDefinition(
            RibbonStyle.DEFAULT, RibbonPathShape.STRAIGHT, null, Travel.GUN, true, null);

    /**
     * 缎带飞行方式。
     *
     * <ul>
     *     <li>{@link #GUN}：跟随枪械弹道；</li>
     *     <li>{@link #INSTANT}：即刻显示；</li>
     *     <li>{@link #FIXED}：固定飞行参数。</li>
     * </ul>
     */
    public enum Travel {
        GUN("gun"),
        INSTANT("instant"),
        FIXED("fixed");

        private final @NotNull String serializedName;

        Travel(@NotNull String serializedName) {
            this.serializedName = serializedName;
        }

        public @NotNull String serializedName() {
            return serializedName;
        }

        public static @NotNull Travel byName(@Nullable String raw, @NotNull Travel fallback) {
            if (raw == null) {
                return fallback;
            }
            // Trimmed and lower-cased with Locale.ROOT, so " Fixed " matches fixed whatever the
            // default locale is; unknown names give the fallback.
            String key = raw.trim().toLowerCase(Locale.ROOT);
            for (Travel travel : values()) {
                if (travel.serializedName.equals(key)) {
                    return travel;
                }
            }
            return fallback;
        }
    }

    public RibbonDefinition(@NotNull RibbonStyle style, @NotNull RibbonPathShape shape,
                            @Nullable Glow glow, @NotNull Travel travel, boolean core,
                            @Nullable RibbonParticles particles) {
        // Six-argument form used by TRACER; inheritBulletColor is set to false.
        this(style, shape, glow, travel, core, particles, false);
    }

    /**
     * shape 为 null 时取直线，travel 为 null 时取 {@link Travel#GUN}。
     * 没有分支也没有粒子的定义强制保留核心条带，否则什么都画不出来。
     */
    public RibbonDefinition {
        // The shape null fallback must run first, because the core rule below calls
        // shape.hasBranches().
        shape = shape == null ? RibbonPathShape.STRAIGHT : shape;
        travel = travel == null ? Travel.GUN : travel;
        // && binds tighter than ||: a requested core stays on, and otherwise core is forced on
        // only for a shape without branches and with null or empty particles. A branched shape
        // with core false keeps core false.
        core = core || !shape.hasBranches() && (particles == null || particles.isEmpty());
    }

    /**
     * 按子弹染色重新着色：主体颜色、辉光颜色（已声明时）与可染色的粒子都与 tint 混合。
     * 未声明继承、tint 为空或不覆盖相关通道时原样返回。
     */
    public @NotNull RibbonDefinition tinted(@Nullable BulletTint tint) {
        // Tints only when the definition opted in and the tint is non-null, non-empty and covers
        // the tracer or trail part; every other case returns this instance.
        if (!inheritBulletColor || tint == null || tint.isEmpty() || !(tint.covers(BulletTint.PART_TRACER) || tint.covers(BulletTint.PART_TRAIL))) {
            return this;
        }
        // A glow colour of -1 inherits the core colour, which the new style already tints, so only
        // a declared glow colour is mixed here.
        Glow tintedGlow = glow == null || glow.color() < 0 ? glow
                : new Glow(glow.widthScale(), glow.alphaScale(), tint.mixPacked(glow.color()));
        RibbonParticles tintedParticles = particles == null || !particles.isTinted()
                ? particles : particles.withColor(tint.mixPacked(particles.color()));
        // The copy keeps inheritBulletColor true, so calling tinted on it again mixes the tint in
        // a second time.
        return new RibbonDefinition(style.withColor(tint.mixPacked(style.color())),
                shape, tintedGlow, travel, core, tintedParticles, true);
    }

    /* ---------- 解析 ---------- */

    public static @NotNull RibbonDefinition parse(@NotNull JsonObject json, @Nullable String owner) {
        RibbonStyle style = parseStyle(object(json, "style"), owner);
        RibbonPathShape shape = parseShape(object(json, "path"));
        Glow glow = parseGlow(object(json, "glow"));
        // The mode is read from style.travel.mode; object and string return null along a missing
        // chain, which falls back to GUN.
        Travel travel = Travel.byName(string(object(object(json, "style"), "travel"), "mode"), Travel.GUN);
        return new RibbonDefinition(style, shape, glow, travel, bool(json, "core", true),
                parseParticles(object(json, "particles"), owner), bool(json, "inherit_bullet_color", false));
    }

    private static @NotNull RibbonStyle parseStyle(@Nullable JsonObject style, @Nullable String owner) {
        if (style == null) {
            return RibbonStyle.DEFAULT;
        }
        RibbonStyle.Builder builder = RibbonStyle.DEFAULT.toBuilder();
        String raw = string(style, "texture");
        if (raw != null) {
            // A raw string that m_135820_ cannot turn into a location gives null; the warning is
            // logged and the default texture stays in the builder.
            ResourceLocation location = ResourceLocation.m_135820_(raw.trim());
            if (location == null) {
                LOGGER.warn("[PBEventRibbons] '{}' has an unreadable texture '{}', drawing the default sheet instead", owner, raw);
            } else {
                builder.texture(location); // 只校验格式，不校验资源是否存在
            }
        }
        String blend = string(style, "blend");
        if (blend != null) {
            // Only "normal" in any case selects NORMAL; every other string, typos included,
            // selects ADDITIVE.
            builder.blend("normal".equalsIgnoreCase(blend.trim())
                    ? RibbonStyle.Blend.NORMAL : RibbonStyle.Blend.ADDITIVE);
        }
        // Set only when the key exists; a non-boolean value then resolves to true through bool's
        // fallback.
        if (style.has("depth_test")) {
            builder.depthTest(bool(style, "depth_test", true));
        }
        String color = string(style, "color");
        if (color != null) {
            // A malformed colour here falls back to the default style colour, not to -1.
            builder.color(parseColor(color, RibbonStyle.DEFAULT.color(), owner));
        }
        // number accepts only numeric JSON primitives, so a quoted "0.5" is ignored and the
        // default alpha is kept.
        builder.alpha((float) number(style, "alpha", RibbonStyle.DEFAULT.alpha()));
        JsonObject width = object(style, "width");
        if (width != null) {
            // Width, fade, uv and region objects set both values together; an inner key that is
            // missing takes the default style's value.
            builder.width(
                    (float) number(width, "start", RibbonStyle.DEFAULT.widthStart()),
                    (float) number(width, "end", RibbonStyle.DEFAULT.widthEnd()));
        }
        JsonObject fade = object(style, "fade");
        if (fade != null) {
            builder.fade(
                    (float) number(fade, "in", RibbonStyle.DEFAULT.fadeIn()),
                    (float) number(fade, "out", RibbonStyle.DEFAULT.fadeOut()));
        }
        // Casts truncate toward zero: a lifetime of 1500.9 becomes 1500 ms, and blades of 2.9
        // become 2.
        builder.lifetimeMillis((long) number(style, "lifetime", RibbonStyle.DEFAULT.lifetimeMillis()));
        builder.blades((int) number(style, "blades", RibbonStyle.DEFAULT.blades()));
        builder.subdivisions((int) number(style, "subdivisions", RibbonStyle.DEFAULT.subdivisions()));
        builder.priority((float) number(style, "priority", RibbonStyle.DEFAULT.priority()));
        builder.spinTurns((float) number(style, "spin_turns", RibbonStyle.DEFAULT.spinTurns()));
        builder.faceHalfWidth((float) number(style, "face_half_width", RibbonStyle.DEFAULT.faceHalfWidth()));
        JsonObject uv = object(style, "uv");
        if (uv != null) {
            builder.uv(
                    (float) number(uv, "tiles", RibbonStyle.DEFAULT.uvTiles()),
                    (float) number(uv, "scroll_per_second", RibbonStyle.DEFAULT.uvScrollPerSecond()));
        }
        JsonObject bladeRegion = object(style, "blade_region");
        if (bladeRegion != null) {
            builder.bladeRegion(
                    (float) number(bladeRegion, "min_u", RibbonStyle.DEFAULT.bladeMinU()),
                    (float) number(bladeRegion, "max_u", RibbonStyle.DEFAULT.bladeMaxU()));
        }
        JsonObject faceRegion = object(style, "face_region");
        if (faceRegion != null) {
            builder.faceRegion(
                    (float) number(faceRegion, "min_u", RibbonStyle.DEFAULT.faceMinU()),
                    (float) number(faceRegion, "max_u", RibbonStyle.DEFAULT.faceMaxU()));
        }
        JsonObject travel = object(style, "travel");
        if (travel != null) {
            builder.travelSpeed((float) number(travel, "speed", RibbonStyle.DEFAULT.travelSpeed()));
            builder.trailLength((float) number(travel, "trail_length", RibbonStyle.DEFAULT.trailLength()));
            builder.headLead((float) number(travel, "head_lead", RibbonStyle.DEFAULT.headLead()));
        }
        return builder.build();
    }

    private static @NotNull RibbonPathShape parseShape(@Nullable JsonObject path) {
        if (path == null) {
            return RibbonPathShape.STRAIGHT;
        }
        JsonObject jitter = object(path, "jitter");
        JsonObject branches = object(path, "branches");
        JsonObject flicker = object(path, "flicker");
        // Absent sub-objects give neutral values; spread is 0.0 without a branches object but 0.5
        // when branches exists without a spread key.
        return new RibbonPathShape(
                jitter == null ? 0.0f : (float) number(jitter, "amplitude", 0.0),
                jitter == null ? 0 : (int) number(jitter, "segments", 0.0),
                jitter == null ? RibbonPathShape.DEFAULT_ANCHOR : (float) number(jitter, "anchor", RibbonPathShape.DEFAULT_ANCHOR),
                (float) number(path, "sag", 0.0),
                branches == null ? 0 : (int) number(branches, "count", 0.0),
                branches == null ? 0.0f : (float) number(branches, "length", 0.0),
                branches == null ? 0.0f : (float) number(branches, "spread", 0.5),
                flicker == null ? 1 : (int) number(flicker, "count", 1.0),
                flicker == null ? 0L : (long) number(flicker, "interval", 0.0));
    }

    private static @Nullable RibbonParticles parseParticles(@Nullable JsonObject particles, @Nullable String owner) {
        if (particles == null) {
            return null;
        }
        String raw = string(particles, "type");
        ResourceLocation type = raw == null ? null : ResourceLocation.m_135820_(raw.trim());
        // type is required: a missing, non-primitive or unreadable value drops the whole block
        // with a warning instead of using a default type.
        if (type == null) {
            LOGGER.warn("[PBEventRibbons] '{}' declares a particles block with no readable 'type', so no particles are emitted", owner);
            return null;
        }
        JsonObject along = object(particles, "along");
        String color = string(particles, "color");
        // Defaults are 6 particles over 0.15..0.95 of the path, offset 0.1, speed 0 and scale 1;
        // colour is -1 when absent or malformed.
        return new RibbonParticles(type,
                (int) number(particles, "count", 6.0),
                along == null ? 0.15f : (float) number(along, "from", 0.15),
                along == null ? 0.95f : (float) number(along, "to", 0.95),
                (float) number(particles, "offset", 0.1),
                (float) number(particles, "speed", 0.0),
                color == null ? -1 : parseColor(color, -1, owner),
                (float) number(particles, "scale", 1.0));
    }

    private static @Nullable Glow parseGlow(@Nullable JsonObject glow) {
        if (glow == null) {
            return null;
        }
        String color = string(glow, "color");
        // Defaults are width scale 3, alpha scale 0.35 and colour -1 (inherit); owner is passed as
        // null, so a bad glow colour logs null as its owner.
        return new Glow(
                (float) number(glow, "width_scale", 3.0),
                (float) number(glow, "alpha_scale", 0.35),
                color == null ? -1 : parseColor(color, -1, null));
    }

    /**
     * "#RRGGBB"（前导 # 可省）。格式错误只警告，回落到 fallback。
     */
    private static int parseColor(@NotNull String raw, int fallback, @Nullable String owner) {
        // One leading # is removed after trimming, e.g. " #FFD9A0 " parses as 0xFFD9A0.
        String hex = raw.trim().startsWith("#") ? raw.trim().substring(1) : raw.trim();
        try {
            // The mask keeps 24 bits, so a parsed colour is never negative and cannot equal the -1
            // inherit marker; "-1" parses to 0xFFFFFF. Eight digits such as FFFFFFFF exceed int
            // range and fall back.
            return Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (NumberFormatException exception) {
            LOGGER.warn("[PBEventRibbons] '{}' has a colour '{}' that is not a hex string like \"#FFD9A0\", using the default instead", owner, raw);
            return fallback;
        }
    }

    private static @Nullable JsonObject object(@Nullable JsonObject json, @NotNull String key) {
        if (json == null || !json.has(key)) {
            return null;
        }
        var element = json.get(key);
        // Non-object values, including arrays and JSON null, count as absent.
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static @Nullable String string(@Nullable JsonObject json, @NotNull String key) {
        // Any primitive is accepted, so a numeric colour such as 123 reads as the string "123" and
        // is then parsed as hex.
        return json != null && json.has(key) && json.get(key).isJsonPrimitive()
                ? json.get(key).getAsString() : null;
    }

    private static boolean bool(@NotNull JsonObject json, @NotNull String key, boolean fallback) {
        // Only genuine JSON booleans count; the string "true" gives the fallback.
        return json.has(key) && json.get(key).isJsonPrimitive() && json.getAsJsonPrimitive(key).isBoolean()
                ? json.get(key).getAsBoolean() : fallback;
    }

    private static double number(@Nullable JsonObject json, @NotNull String key, double fallback) {
        return json != null && json.has(key) && json.get(key).isJsonPrimitive()
                && json.getAsJsonPrimitive(key).isNumber()
                ? json.get(key).getAsDouble() : fallback;
    }

    /**
     * 叠在核心缎带之上的同路辉光层，样式从核心样式派生。
     *
     * @param widthScale 辉光宽 = 核心宽 × 此值（夹在 1..16）
     * @param alphaScale 辉光透明度 = 核心透明度 × 此值（夹在 0..1）
     * @param color      辉光 RGB（packed 0xRRGGBB），-1 表示继承核心色
     */
    public record Glow(float widthScale, float alphaScale, int color) {

        /** widthScale 的上限。 */
        public static final float MAX_WIDTH_SCALE = 16.0f;

        /** 辉光优先级相对核心的比例。 */
        public static final float PRIORITY_FACTOR = 0.35f;

        public Glow {
            // Bounds are 1..MAX_WIDTH_SCALE for width and 0..1 for alpha, passed to Mth.m_14036_.
            widthScale = Mth.m_14036_(widthScale, 1.0f, MAX_WIDTH_SCALE);
            alphaScale = Mth.m_14036_(alphaScale, 0.0f, 1.0f);
        }

        /**
         * 核心样式 → 辉光样式：宽度乘 widthScale、透明度乘 alphaScale、优先级乘 {@link #PRIORITY_FACTOR}，
         * 只画一片、不画正面；声明了颜色时改用该颜色。
         */
        public @NotNull RibbonStyle apply(@NotNull RibbonStyle core) {
            // Example: core widths 0.1 and 0.05, alpha 0.8 and priority 1 with scales 3 and 0.35
            // give a glow 0.3 and 0.15 wide, with alpha 0.28 and priority 0.35.
            RibbonStyle.Builder builder = core.toBuilder()
                    .width(core.widthStart() * widthScale, core.widthEnd() * widthScale)
                    .alpha(core.alpha() * alphaScale)
                    .priority(core.priority() * PRIORITY_FACTOR)
                    .blades(1)
                    .faceHalfWidth(0.0f);
            // A negative colour leaves the colour the builder started from.
            return color < 0 ? builder.build() : builder.color(color).build();
        }
    }
}
