package org.bridatro.pointblankevents.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;

/**
 * Shared paint routines for combat trait badges — the fill, the rim, the icon, the cooldown meter,
 * the remaining meter, and the tier studs, on any outline the shape resolver produces.
 */
public enum CombatTraitIconRenderer {
    /**
     * No constants, so this enum only holds static routines and cannot be instantiated.
     */
    ;

    /** Icon glyph size in pixels. */
    public static final int ICON_SIZE = 16;

    /** Circumradius of the badge, measured from the badge centre. */
    public static final float BADGE_RADIUS = 10F;

    /** The badge square's diameter. */
    public static final int BADGE_DIAMETER = 20;

    /** Gap between the badge square and the cell. */
    public static final int BADGE_INSET = 2;

    /** Centre-to-centre distance between adjacent badge cells — one diameter plus a gap. */
    public static final int CELL_PITCH = BADGE_DIAMETER + 2 * BADGE_INSET + 2;

    /** Arc resolution for a round badge. */
    private static final int SEGMENTS = 48;
    /** Subdivisions per side of a polygon badge, so its edges draw straight. */
    private static final int POLYGON_STEPS = 8;
    private static final double FULL_TURN = Math.PI * 2;

    /** Width of the meter band inside the rim — its outer edge stays at {@link #BADGE_RADIUS}. */
    public static final float METER_BAND = 2.5F;

    /** Thickness of the bar meter drawn under the badge, in pixels. */
    private static final int BAR_HEIGHT = 2;

    /** Gap between the badge rim and the bar meter. */
    private static final int BAR_GAP = 1;

    /** The unfilled track of the bar and pip meters. */
    private static final int METER_TRACK = 0x70101018;

    /** The cooldown colour for the bar and pip styles, and its dim wash for the sweep, fill and rise styles. */
    private static final int COOLDOWN_MARK = 0xC0C2C6D2;
    private static final int COOLDOWN_WASH = 0x80101014;

    /** Alpha scale of the remaining meter's fill body, and of the surface line on top of it. */
    private static final float FILL_ALPHA = 0.42F;
    private static final float FILL_SURFACE = 1.0F;

    /** The pip cap, and the fallback for a trait whose pip count is out of range. */
    private static final int MAX_PIPS = 12;
    private static final int DEFAULT_PIPS = 8;

    /** Stud orbit radius, stud and halo sizes in pixels, and the angular spacing between studs. */
    private static final float TIER_STUD_ORBIT = 9.6F;
    private static final float TIER_STUD_RADIUS = 1.5F;
    private static final float TIER_STUD_HALO = 2.4F;
    private static final double TIER_STUD_SPACING = Math.toRadians(30);
    /** How far toward white a lightened colour is pushed. */
    private static final float TIER_STUD_LIGHTEN = 0.55F;
    private static final int TIER_STUD_HALO_COLOR = 0xB0000000;

    // Face
    public static void drawFace(
        @NotNull GuiGraphics graphics, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        int x, int y, float radius, int color
    ) {
        // A face is a wedge swept through a full turn.
        drawWedge(graphics, shape, x, y, radius, FULL_TURN, color);
    }

    /** The rim, a band just inside the outline of the fitted shape. */
    public static void drawRim(
        @NotNull GuiGraphics graphics, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        int x, int y, float innerRadius, float outerRadius, int color
    ) {
        drawBand(graphics, shape, x, y, innerRadius, outerRadius, 0, FULL_TURN, color);
    }

    /** The glyph, tinted by the trait's colour and brightness. */
    public static void drawIcon(
        @NotNull GuiGraphics graphics, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        @Nullable ResourceLocation icon, int color, int x, int y, float brightness, float alpha
    ) {
        if (icon == null) {
            // Without a texture, a filled face stands in for the glyph.
            drawFace(graphics, shape, x, y, ICON_SIZE / 2F, (toByte(alpha) << 24) | shade(color, brightness));
            return;
        }
        // The colour's alpha is replaced because opacity is passed through the shader colour's
        // alpha instead.
        Tint tint = Tint.of(0xFF000000 | color);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(tint.red * brightness, tint.green * brightness, tint.blue * brightness, alpha);
        graphics.m_280163_(icon, x, y, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        // Resets the shader colour so later draws are not tinted by this icon.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
    }

    // Meters

    /** The cooldown share, drawn in the given countdown style. */
    public static void drawCooldownMeter(
        @NotNull GuiGraphics graphics, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        @NotNull PBEventCombatTraits.TraitCountdownStyle style, int x, int y,
        float progress, float alpha, int pips
    ) {
        float revealed = clamp01(progress);
        if (revealed <= 0 || alpha <= 0) return;
        switch (style) {
            case SWEEP -> drawWedge(graphics, shape, x, y, BADGE_RADIUS, revealed * FULL_TURN, fade(COOLDOWN_WASH, alpha));
            // From the bottom with no surface line, since a surfaceColor of 0 skips it.
            case FILL -> drawLevel(graphics, shape, x, y, revealed, /*fromBottom*/ true, fade(COOLDOWN_WASH, alpha), 0);
            case RISE -> drawLevel(graphics, shape, x, y, revealed, /*fromBottom*/ false, fade(COOLDOWN_WASH, alpha), 0);
            case BAR -> drawBar(graphics, x, y, revealed, fade(COOLDOWN_MARK, alpha), alpha);
            case PIPS -> drawPips(graphics, shape, x, y, revealed, fade(COOLDOWN_MARK, alpha), alpha, pips);
        }
    }

    /** The remaining share, drawn in the trait's colour in the given countdown style. */
    public static void drawRemainingMeter(
        @NotNull GuiGraphics graphics, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        @NotNull PBEventCombatTraits.TraitCountdownStyle style, int x, int y,
        float remaining, int color, float alpha, int pips
    ) {
        float share = clamp01(remaining);
        if (share <= 0 || alpha <= 0) return;
        // The trait colour's own alpha byte is ignored; opacity comes only from alpha.
        int pigment = 0xFF000000 | color;
        switch (style) {
            // The remaining share draws a ring inside the rim, while the cooldown sweep shades the
            // whole face.
            case SWEEP -> drawBand(graphics, shape, x, y, BADGE_RADIUS - METER_BAND, BADGE_RADIUS, 0, share * FULL_TURN, fade(pigment, alpha));
            case FILL -> drawLevel(graphics, shape, x, y, share, /*fromBottom*/ true, fade(pigment, alpha * FILL_ALPHA), fade(lighten(pigment), alpha * FILL_SURFACE));
            case RISE -> drawLevel(graphics, shape, x, y, share, /*fromBottom*/ false, fade(pigment, alpha * FILL_ALPHA), fade(lighten(pigment), alpha * FILL_SURFACE));
            case BAR -> drawBar(graphics, x, y, share, fade(pigment, alpha), alpha);
            case PIPS -> drawPips(graphics, shape, x, y, share, fade(pigment, alpha), alpha, pips);
        }
    }

    /**
     * The pip count a trait resolves to — the declared count when it lies between 2 and
     * {@link #MAX_PIPS}, otherwise the fallback.
     */
    public static int pipCount(int declared) {
        // Declared counts of 0, 1 or 13 all resolve to 8.
        return declared >= 2 && declared <= MAX_PIPS ? declared : DEFAULT_PIPS;
    }

    // Tier studs

    /** {@code tier} studs spread symmetrically around "up", following the shape's edge. */
    public static void drawTierStuds(
        @NotNull GuiGraphics graphics, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        int x, int y, int tier, int color, float brightness, float alpha
    ) {
        if (tier <= 0 || alpha <= 0) return;
        int halo = fade(TIER_STUD_HALO_COLOR, alpha);
        // Alpha comes only from the alpha argument; the lightened colour's own alpha byte is
        // masked off before shading.
        int dot = (toByte(alpha) << 24) | shade(lighten(color) & 0x00FFFFFF, brightness);
        // Centres the run on straight up. Tier 3 starts at -30° (studs at -30°, 0°, 30°); tier 2
        // starts at -15°.
        double start = -TIER_STUD_SPACING * ((tier - 1) / 2.0);
        for (int index = 0; index < tier; index++) {
            double angle = start + TIER_STUD_SPACING * index;
            float orbit = TIER_STUD_ORBIT * radiusFactor(shape, angle);
            // Sin for x and minus cos for y make angle 0 point straight up and grow clockwise,
            // since screen y grows downward.
            float studX = x + ICON_SIZE / 2F + (float) (Math.sin(angle) * orbit);
            float studY = y + ICON_SIZE / 2F - (float) (Math.cos(angle) * orbit);
            // The halo is drawn first and is larger, so it shows as a 0.9 px dark ring around the
            // dot.
            drawDot(graphics, studX, studY, TIER_STUD_HALO, halo);
            drawDot(graphics, studX, studY, TIER_STUD_RADIUS, dot);
        }
    }

    // Shape

    /** Fill a pie wedge of {@code sweep} radians clockwise from straight up. */
    private static void drawWedge(
        @NotNull GuiGraphics graphics, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        int x, int y, float radius, double sweep, int color
    ) {
        Tint tint = Tint.of(color);
        if (tint.alpha <= 0 || radius <= 0 || sweep <= 0) return;
        float centreX = x + ICON_SIZE / 2F, centreY = y + ICON_SIZE / 2F;
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();

        BufferBuilder buffer = beginShape(VertexFormat.Mode.TRIANGLE_FAN);
        buffer.m_252986_(pose, centreX, centreY, 0).m_85950_(tint.red, tint.green, tint.blue, tint.alpha).m_5752_();
        double step = FULL_TURN / segments(shape);
        for (double angle = 0; angle < sweep; angle += step) {
            arcVertex(buffer, pose, shape, centreX, centreY, radius, angle, tint);
        }
        // Land exactly on the sweep end so the last sliver is not left open.
        arcVertex(buffer, pose, shape, centreX, centreY, radius, sweep, tint);
        endShape();
    }

    /** Fill the ring between two radii over an angular span — a rim, a meter, or a pip. */
    private static void drawBand(
        @NotNull GuiGraphics graphics, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        int x, int y, float innerRadius, float outerRadius, double from, double to, int color
    ) {
        Tint tint = Tint.of(color);
        if (tint.alpha <= 0 || outerRadius <= innerRadius || to <= from) return;
        float centreX = x + ICON_SIZE / 2F, centreY = y + ICON_SIZE / 2F;
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();

        BufferBuilder buffer = beginShape(VertexFormat.Mode.TRIANGLE_STRIP);
        double step = FULL_TURN / segments(shape);
        arcVertex(buffer, pose, shape, centreX, centreY, outerRadius, from, tint);
        arcVertex(buffer, pose, shape, centreX, centreY, innerRadius, from, tint);
        // Intermediate vertices snap to multiples of step, so adjacent pips share the same outline
        // grid. When from is already a multiple, floor + 1 skips it, because it was emitted just
        // above.
        for (double angle = (Math.floor(from / step) + 1) * step; angle < to; angle += step) {
            arcVertex(buffer, pose, shape, centreX, centreY, outerRadius, angle, tint);
            arcVertex(buffer, pose, shape, centreX, centreY, innerRadius, angle, tint);
        }
        arcVertex(buffer, pose, shape, centreX, centreY, outerRadius, to, tint);
        arcVertex(buffer, pose, shape, centreX, centreY, innerRadius, to, tint);
        endShape();
    }

    /**
     * A level inside the badge, filling {@code fraction} of its height from the bottom or from the top.
     *
     * <p>
     * The {@code surface} is a horizontal cut through the shape's outline; a non-transparent
     * {@code surfaceColor} draws a one-pixel line along it.
     */
    private static void drawLevel(
        @NotNull GuiGraphics graphics, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        int x, int y, float fraction, boolean fromBottom, int bodyColor, int surfaceColor
    ) {
        float centreX = x + ICON_SIZE / 2F, centreY = y + ICON_SIZE / 2F;
        List<float[]> outline = outline(shape, centreX, centreY, BADGE_RADIUS);
        // The outline always has at least 24 vertices (segments), so index 0 exists. Both bounds
        // start from it.
        float top = outline.get(0)[1];
        float bottom = top;
        for (float[] point : outline) {
            top = Math.min(top, point[1]);
            bottom = Math.max(bottom, point[1]);
        }
        // With a radius of 10 and a round badge, the height is about 20, so fraction 0.25 from the
        // bottom puts the surface about 5 px above the bottom.
        float surface = fromBottom ? bottom - fraction * (bottom - top) : top + fraction * (bottom - top);
        List<float[]> level = fromBottom ? clipBelow(outline, surface) : clipAbove(outline, surface);
        fillPolygon(graphics, level, bodyColor);
        // Unsigned shift so high alphas are not read as negative. The cooldown meter passes 0 here
        // and never draws a line.
        if (surfaceColor >>> 24 != 0) {
            // Keeps only a one-pixel strip of the level next to its cut line, on the inside of the
            // level.
            fillPolygon(graphics, fromBottom ? clipAbove(level, surface + 1) : clipBelow(level, surface - 1), surfaceColor);
        }
    }

    private static void drawBar(@NotNull GuiGraphics graphics, int x, int y, float fraction, int color, float alpha) {
        // Centres a badge-wide bar under the badge centre.
        int left = Math.round(x + ICON_SIZE / 2F) - BADGE_DIAMETER / 2;
        int right = left + BADGE_DIAMETER;
        // Sits BAR_GAP below the badge's bottom edge.
        int top = Math.round(y + ICON_SIZE / 2F + BADGE_RADIUS) + BAR_GAP;
        graphics.m_280509_(left, top, right, top + BAR_HEIGHT, fade(METER_TRACK, alpha));
        // At least one pixel, so a tiny positive share still shows: 20 px × 0.02 rounds to 0, then
        // becomes 1. Callers have already returned on a share of 0.
        int span = Math.max(1, Math.round((right - left) * fraction));
        graphics.m_280509_(left, top, left + span, top + BAR_HEIGHT, color);
    }

    private static void drawPips(
        @NotNull GuiGraphics graphics, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        int x, int y, float fraction, int color, float alpha, int pips
    ) {
        // Out-of-range counts are clamped here, unlike pipCount, which falls back to DEFAULT_PIPS.
        int count = Math.max(2, Math.min(MAX_PIPS, pips));
        double slice = FULL_TURN / count;
        // Within the 2..12 pip range the 8° cap always wins. The 30% term only takes over above 13
        // pips, where a slice drops under about 26.7°.
        double gap = Math.min(slice * 0.3, Math.toRadians(8));
        // Ceil lights any partly reached pip: fraction 0.3 with 8 pips gives ceil(2.4) = 3 lit.
        int lit = Math.min(count, (int) Math.ceil(fraction * count));
        int track = fade(METER_TRACK, alpha);
        for (int index = 0; index < count; index++) {
            // Each pip is centred in its slice, with half the gap on either side.
            double from = slice * index + gap / 2;
            double to = slice * (index + 1) - gap / 2;
            drawBand(graphics, shape, x, y, BADGE_RADIUS - METER_BAND, BADGE_RADIUS, from, to, index < lit ? color : track);
        }
    }

    // Outline

    /** The shape's outline as {@code [x, y]} vertices. */
    @NotNull
    private static List<float[]> outline(
        @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        float centreX, float centreY, float radius
    ) {
        int segments = segments(shape);
        List<float[]> vertices = new ArrayList<>(segments);
        for (int index = 0; index < segments; index++) {
            double angle = FULL_TURN * index / segments;
            float edge = radius * radiusFactor(shape, angle);
            vertices.add(new float[]{centreX + (float) (Math.sin(angle) * edge),
                centreY - (float) (Math.cos(angle) * edge)});
        }
        return vertices;
    }

    /** The part of a polygon at or below {@code cut} on screen, where {@code y >= cut}. */
    @NotNull
    private static List<float[]> clipBelow(@NotNull List<float[]> polygon, float cut) {
        return clip(polygon, cut, true);
    }

    @NotNull
    private static List<float[]> clipAbove(@NotNull List<float[]> polygon, float cut) {
        return clip(polygon, cut, false);
    }

    /** Sutherland–Hodgman against one horizontal cut. Top-left origin, so below means higher {@code y}. */
    @NotNull
    private static List<float[]> clip(@NotNull List<float[]> polygon, float cut, boolean keepBelow) {
        // A degenerate input yields an empty list, which fillPolygon then skips.
        if (polygon.size() < 3) return List.of();
        // Cutting a convex polygon with one line adds at most two vertices.
        List<float[]> kept = new ArrayList<>(polygon.size() + 2);
        for (int index = 0; index < polygon.size(); index++) {
            float[] from = polygon.get(index);
            float[] to = polygon.get((index + 1) % polygon.size());
            // A vertex exactly on the cut counts as kept on both sides.
            boolean fromKept = keepBelow ? from[1] >= cut : from[1] <= cut;
            boolean toKept = keepBelow ? to[1] >= cut : to[1] <= cut;
            if (fromKept) kept.add(from);
            if (fromKept != toKept) {
                // Only reached when the endpoints sit on opposite sides of the cut, so their y
                // values differ and the divisor is never zero.
                float t = (cut - from[1]) / (to[1] - from[1]);
                kept.add(new float[]{from[0] + (to[0] - from[0]) * t, cut});
            }
        }
        return kept;
    }

    /** Fan a simple polygon from its first vertex. The clipped outlines are convex, so every wedge stays inside. */
    private static void fillPolygon(@NotNull GuiGraphics graphics, @NotNull List<float[]> polygon, int color) {
        Tint tint = Tint.of(color);
        if (polygon.size() < 3 || tint.alpha <= 0) return;
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = beginShape(VertexFormat.Mode.TRIANGLE_FAN);
        for (float[] vertex : polygon) {
            buffer.m_252986_(pose, vertex[0], vertex[1], 0).m_85950_(tint.red, tint.green, tint.blue, tint.alpha).m_5752_();
        }
        endShape();
    }

    private static void drawDot(@NotNull GuiGraphics graphics, float centreX, float centreY, float radius, int color) {
        Tint tint = Tint.of(color);
        if (tint.alpha <= 0 || radius <= 0) return;
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = beginShape(VertexFormat.Mode.TRIANGLE_FAN);
        buffer.m_252986_(pose, centreX, centreY, 0).m_85950_(tint.red, tint.green, tint.blue, tint.alpha).m_5752_();
        int steps = 12;
        // Running to steps inclusive repeats the first rim point, which closes the fan.
        for (int index = 0; index <= steps; index++) {
            double angle = FULL_TURN * index / steps;
            buffer.m_252986_(pose, centreX + (float) (Math.sin(angle) * radius), centreY - (float) (Math.cos(angle) * radius), 0)
                .m_85950_(tint.red, tint.green, tint.blue, tint.alpha).m_5752_();
        }
        endShape();
    }

    private static void arcVertex(
        @NotNull BufferBuilder buffer, @NotNull Matrix4f pose, @NotNull PBEventCombatTraits.TraitBadgeShape shape,
        float centreX, float centreY, float radius, double angle, @NotNull Tint tint
    ) {
        float edge = radius * radiusFactor(shape, angle);
        float x = centreX + (float) (Math.sin(angle) * edge);
        float y = centreY - (float) (Math.cos(angle) * edge);
        buffer.m_252986_(pose, x, y, 0).m_85950_(tint.red, tint.green, tint.blue, tint.alpha).m_5752_();
    }

    /**
     * How far out along {@code angle} the shape's edge sits, as a fraction of its circumradius.
     *
     * <p>
     * Round shapes (fewer than 3 sides) return 1 everywhere; a polygon returns 1 at its vertices and
     * dips to the cosine of half a side's angle at the middle of each edge.
     */
    private static float radiusFactor(@NotNull PBEventCombatTraits.TraitBadgeShape shape, double angle) {
        int sides = shape.sides();
        if (sides < 3) return 1F;
        double step = FULL_TURN / sides;
        double apothem = step / 2;
        // Rotating by half a side puts an edge midpoint, not a vertex, at straight up.
        double offset = shape.flatTop() ? apothem : 0;
        double alongEdge = (angle + offset) % step;
        // Java's % keeps the dividend's sign, so negative angles (left-hand tier studs) would give
        // a negative remainder; shifting by one step keeps alongEdge in [0, step).
        if (alongEdge < 0) alongEdge += step;
        // Ratio of the edge midpoint's distance to the vertex distance, scaled by how far the
        // angle sits from mid-edge. For a square (step 90°, half-step 45°) this gives cos45/cos0 ≈
        // 0.707 at mid-edge and cos45/cos45 = 1 at a vertex.
        return (float) (Math.cos(apothem) / Math.cos(alongEdge - apothem));
    }

    private static int segments(@NotNull PBEventCombatTraits.TraitBadgeShape shape) {
        // A circle gets 48 vertices; a polygon gets 8 per side, so a hexagon also gets 48 and a
        // square 32.
        return shape.sides() < 3 ? SEGMENTS : shape.sides() * POLYGON_STEPS;
    }

    @NotNull
    private static BufferBuilder beginShape(@NotNull VertexFormat.Mode mode) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so fans and strips draw whatever their winding; endShape turns it back
        // on.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(mode, DefaultVertexFormat.f_85815_);
        return buffer;
    }

    private static void endShape() {
        Tesselator.m_85913_().m_85914_();
        // Leaves culling on and blending off, the state every draw here assumes on entry.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // Colour

    /** Scale a colour's RGB channels by {@code brightness}; the result carries no alpha. */
    private static int shade(int color, float brightness) {
        int red = Math.round(((color >> 16) & 0xFF) * brightness);
        int green = Math.round(((color >> 8) & 0xFF) * brightness);
        int blue = Math.round((color & 0xFF) * brightness);
        return (red << 16) | (green << 8) | blue;
    }

    /** Push every channel part of the way toward white, keeping the alpha. */
    private static int lighten(int color) {
        int red = (color >> 16) & 0xFF, green = (color >> 8) & 0xFF, blue = color & 0xFF;
        int alpha = color & 0xFF000000;
        return alpha | (mixToWhite(red) << 16) | (mixToWhite(green) << 8) | mixToWhite(blue);
    }

    private static int mixToWhite(int channel) {
        // Channel 0 becomes round(140.25) = 140; 255 stays 255.
        return Math.min(0xFF, Math.round(channel + (0xFF - channel) * TIER_STUD_LIGHTEN));
    }

    /** Scale an ARGB colour's alpha by {@code fraction}, leaving the colour itself untouched. */
    private static int fade(int color, float fraction) {
        // Clamped, so a fraction above 1 saturates at 255. 0xC0 at 0.5 gives 96.
        int alpha = Math.min(0xFF, Math.max(0, Math.round(((color >>> 24) & 0xFF) * fraction)));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    private static float clamp01(float value) {
        return Math.min(1F, Math.max(0F, value));
    }

    private static int toByte(float alpha) {
        // 0.5 maps to round(127.5) = 128.
        return Math.min(0xFF, Math.max(0, Math.round(alpha * 0xFF)));
    }

    private record Tint(float red, float green, float blue, float alpha) {
        @NotNull
        static Tint of(int argb) {
            return new Tint(
                ((argb >> 16) & 0xFF) / 255F,
                ((argb >> 8) & 0xFF) / 255F,
                (argb & 0xFF) / 255F,
                ((argb >>> 24) & 0xFF) / 255F);
        }
    }
}
