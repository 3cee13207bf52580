/*
 * Estimates what one RibbonInstance costs to draw at a given RibbonTier and time: pixel coverage,
 * quad count and on-screen width. The pixel and quad counts clip each path segment's parameter
 * range to the instance's current [tail, head] window, so only the visible part counts. quads also
 * sends each clipped range through RibbonCuts.quadCount, so the count follows the same cutting
 * rules as the mesh.
 */
package org.bridatro.pointblankevents.ribbon;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * 缎带的渲染成本：四边形数量，以及投影到屏幕上的像素面积估算。
 * <p>
 * 每一段的像素面积都封顶在视口面积上，一段不可能盖住超过一整屏。
 */
public enum RibbonCost {
    /**
     * With no constants the enum cannot be instantiated and only holds static helpers.
     */
    ;

    /**
     * 缎带的像素面积估算：逐段按已画部分的长度与两端宽度投影，乘以片数，有正面时再加上正面方块的面积。
     */
    public static double estimatedPixels(@NotNull RibbonInstance instance, @NotNull ViewState view,
                                         @NotNull RibbonTier tier, long nowMillis) {
        if (!tier.isDrawn() || instance.isBlank() || !instance.hasBegun(nowMillis)) {
            return 0.0;
        }
        RibbonPath path = instance.path();
        RibbonStyle style = instance.style();
        int blades = tier.blades(style.blades());
        if (!tier.isDrawn()) {
            return 0.0;
        }
        float head = instance.headParameter(nowMillis);
        float tail = instance.tailParameter(nowMillis);
        double viewportArea = view.viewportArea();
        double total = 0.0;
        for (int i = 0; i < path.segmentCount(); i++) {
            float t0 = path.parameterAt(i);
            float t1 = path.parameterAt(i + 1);
            // Overlap of the segment [t0, t1] with the drawn window [tail, head]; zero or less
            // means this segment is not visible at this moment.
            float drawn = Math.min(t1, head) - Math.max(t0, tail);
            if (drawn <= 0.0f) {
                continue;
            }
            float span = t1 - t0;
            Vec3 a = path.point(i);
            Vec3 b = path.point(i + 1);
            double distance = view.eye().m_82554_(a.m_165921_(b, 0.5));
            double ppb = view.pixelsPerBlockAt(distance);
            // A zero-length parameter span counts as fully drawn instead of dividing by zero.
            double drawnSpan = span <= 0.0f ? 1.0 : drawn / span;
            double stripPixels = a.m_82554_(b) * drawnSpan * ppb;
            double bladePixels = (style.widthAt(t0) + style.widthAt(t1)) * ppb;
            // Example: a 4-block segment, half drawn, at 10 px per block gives 20 px of strip;
            // widths of 0.1 + 0.1 give 2 px; the segment adds 40 px, and no single segment adds
            // more than the viewport area.
            total += Math.min(stripPixels * bladePixels, viewportArea);
        }
        // Blades multiply only the strip total; the face square added below is counted once.
        total *= blades;
        if (style.hasFace()) {
            double distance = view.eye().m_82554_(path.pointAtParameter(head));
            double side = 2.0 * style.faceHalfWidth() * view.pixelsPerBlockAt(distance);
            total += Math.min(side * side, viewportArea);
        }
        return total;
    }

    /**
     * 同{@link #estimatedPixels(RibbonInstance, ViewState, RibbonTier, long)}，但按满配档计算。
     */
    public static double estimatedPixelsAtFull(@NotNull RibbonInstance instance, @NotNull ViewState view, long nowMillis) {
        return estimatedPixels(instance, view, RibbonTier.FULL, nowMillis);
    }

    /**
     * 这条缎带当前要画多少个四边形：各段已画部分的切分数乘以片数，有正面时再加一片。一格都不画就是 0。
     */
    public static int quads(@NotNull RibbonInstance instance, @NotNull RibbonTier tier, long nowMillis) {
        if (!tier.isDrawn() || instance.isBlank()) {
            return 0;
        }
        RibbonStyle style = instance.style();
        RibbonPath path = instance.path();
        int blades = tier.blades(style.blades());
        int subdivisions = tier.subdivisions(style.subdivisions());
        float uvStart = style.uvScrollAt(instance.progress(nowMillis));
        float head = instance.headParameter(nowMillis);
        float tail = instance.tailParameter(nowMillis);
        // An empty window returns 0 before any segment is visited; segments whose clipped range is
        // positive but tiny still count one quad each through RibbonCuts.quadCount.
        if (head - tail <= 0) {
            return 0;
        }
        int strip = 0;
        for (int i = 0; i < path.segmentCount(); i++) {
            float t0 = Math.max(path.parameterAt(i), tail);
            float t1 = Math.min(path.parameterAt(i + 1), head);
            if (t1 - t0 <= 0) {
                continue;
            }
            strip += RibbonCuts.quadCount(t0, t1, subdivisions, style.uvTiles(), uvStart);
        }
        // Example: two visible segments cut into 4 quads each, with 3 blades and a face, give (4 +
        // 4) * 3 + 1 = 25.
        return strip * blades + (style.hasFace() ? 1 : 0);
    }

    /**
     * 缎带最宽处在路径中心距离上投影覆盖的屏幕像素宽度。
     */
    public static double screenWidthPixels(@NotNull RibbonInstance instance, @NotNull ViewState view) {
        if (instance.isBlank()) {
            return 0.0;
        }
        RibbonStyle style = instance.style();
        double distance = view.eye().m_82554_(instance.path().center());
        // Takes the largest of start width, end width and face half width and doubles it, at the
        // distance to the path centre, regardless of the current head and tail.
        double widestHalfWidth = Math.max(Math.max(style.widthStart(), style.widthEnd()),
                style.faceHalfWidth());
        return 2.0 * widestHalfWidth * view.pixelsPerBlockAt(distance);
    }
}
