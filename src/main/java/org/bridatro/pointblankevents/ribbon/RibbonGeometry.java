package org.bridatro.pointblankevents.ribbon;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a {@link RibbonInstance} into quads for a {@link QuadSink}.
 *
 * <p>This is purely CPU-side: it reads no GL state and only hands vertices to the sink.</p>
 *
 * <h2>Orientation</h2>
 * <p>Each strip is oriented toward the camera: its side direction is perpendicular to both the
 * segment's tangent and the line of sight to the strip's midpoint. Extra blades are that side
 * rotated about the tangent, spread evenly over half a turn.</p>
 *
 * <h2>UVs</h2>
 * <p>U runs along the ribbon in tiles, restarting at each tile boundary and mapped into the blade's
 * U range; V runs across the ribbon from 0 to 1.</p>
 */
public enum RibbonGeometry {
    /**
     * No constants: the enum only holds static geometry functions.
     */
    ;

    /** Below one 8-bit alpha step a quad contributes nothing. */
    private static final float MIN_ALPHA = 1.0F / 255.0F;

    /** Below this a strip has no visible width. */
    private static final float MIN_WIDTH = 1.0e-5F;

    /** Squared lengths below this are treated as zero. */
    private static final double DEGENERATE_SQR = 1.0e-12;

    /**
     * Slack on choosing the tile a cut belongs to, so a cut landing exactly on a tile boundary is
     * not pushed into the previous tile by rounding.
     */
    private static final float TILE_EPSILON = 1.0e-6F;

    /**
     * Emits the instance's quads.
     *
     * @return the number of quads emitted. Zero means nothing was drawn, which is a real and common
     *     outcome (a ribbon that has not yet begun, one that is culled, one that has faded out)
     *     rather than an error.
     */
    public static int emit(
            @NotNull RibbonInstance instance, @NotNull ViewState view, long nowMillis, @NotNull QuadSink sink
    ) {
        RibbonTier tier = instance.tier();
        // Cheap rejections come before any path or style work.
        if (!tier.isDrawn() || instance.isBlank() || !instance.hasBegun(nowMillis)) {
            return 0;
        }
        if (instance.isExpired(nowMillis)) {
            return 0;
        }

        RibbonStyle style = instance.style();
        float progress = instance.progress(nowMillis);
        // Three factors multiply. Style alpha 0.8, fade 0.5 and tier scale 0.5 give 0.2.
        float alpha = style.alpha() * style.fadeAt(instance.fadeProgress(nowMillis)) * tier.alphaScale();
        // At or below one 8-bit step, about 0.0039, the colour would store as fully transparent.
        if (alpha <= MIN_ALPHA) {
            return 0;
        }

        float head = instance.headParameter(nowMillis);
        float tail = instance.tailParameter(nowMillis);
        // Equal head and tail leave an empty window, and a head behind the tail would give an
        // inverted one.
        if (head - tail <= 0.0F) {
            return 0;
        }

        int blades = tier.blades(style.blades());
        int subdivisions = tier.subdivisions(style.subdivisions());
        if (!tier.isDrawn()) {
            return 0;
        }

        RibbonPath path = instance.path();
        float red = style.red();
        float green = style.green();
        float blue = style.blue();
        int light = style.light();

        float spin = style.spinRadiansAt(progress);
        float tiles = style.uvTiles();
        float scroll = style.uvScrollAt(progress);

        // Reused for every segment. Only the first cutCount entries returned by RibbonCuts.write
        // are read.
        float[] cuts = new float[RibbonCuts.MAX_POINTS];
        int quads = 0;

        // A tier that yields zero blades skips every strip but still lets the face below be drawn.
        for (int segment = 0; blades > 0 && segment < path.segmentCount(); segment++) {
            Vec3 from = path.point(segment);
            Vec3 to = path.point(segment + 1);
            Vec3 along = to.m_82546_(from);
            // Coincident points have no direction to normalize into a tangent.
            if (along.m_82556_() < DEGENERATE_SQR) {
                continue;
            }
            Vec3 tangent = along.m_82541_();
            float segmentStart = path.parameterAt(segment);
            float segmentEnd = path.parameterAt(segment + 1);
            float segmentLength = segmentEnd - segmentStart;

            // The visible window is a sub-window of the whole path. Slicing each segment against it,
            // rather than slicing the path's points against it, lets a cut land exactly on the head
            // without ever having stored a point there.
            float start = Math.max(segmentStart, tail);
            float end = Math.min(segmentEnd, head);
            // The segment lies wholly before the tail or wholly past the head.
            if (end - start <= 0.0F) {
                continue;
            }

            int cutCount = RibbonCuts.write(cuts, start, end, subdivisions, tiles, scroll);
            // N cuts bound N-1 quads, so fewer than two cuts emit nothing for this segment.
            for (int cut = 0; cut < cutCount - 1; cut++) {
                float leftParameter = cuts[cut];
                float rightParameter = cuts[cut + 1];

                // Fraction along the segment. Parameters 0.2 to 0.6 with a cut at 0.3 give 0.25.
                double leftFraction = segmentLength <= 0.0F
                        ? 0.0
                        : (leftParameter - segmentStart) / segmentLength;
                double rightFraction = segmentLength <= 0.0F
                        ? 1.0
                        : (rightParameter - segmentStart) / segmentLength;
                Vec3 left = from.m_165921_(to, leftFraction);
                Vec3 right = from.m_165921_(to, rightFraction);

                float leftWidth = style.widthAt(leftParameter);
                float rightWidth = style.widthAt(rightParameter);
                // A strip is dropped only when both ends are too thin. A single thin end still
                // gives a tapered quad.
                if (leftWidth < MIN_WIDTH && rightWidth < MIN_WIDTH) {
                    continue;
                }

                // Both ends take U relative to the tile the near cut falls in, so U restarts at
                // each tile boundary.
                float leftTile = RibbonCuts.tileAt(leftParameter, tiles, scroll);
                float rightTile = RibbonCuts.tileAt(rightParameter, tiles, scroll);
                // Example: leftTile 1.25 and rightTile 1.75 give anchor 1, so U covers 0.25 to
                // 0.75 of the blade's U range.
                float anchor = (float) Math.floor(leftTile + TILE_EPSILON);
                float u0 = Mth.m_14179_(leftTile - anchor, style.bladeMinU(), style.bladeMaxU());
                float u1 = Mth.m_14179_(rightTile - anchor, style.bladeMinU(), style.bladeMaxU());

                Vec3 midpoint = left.m_165921_(right, 0.5);
                // The side is recomputed for each cut pair from its own midpoint, so long segments
                // keep facing the camera along their length.
                Vec3 base = cameraFacingSide(midpoint, view.eye(), tangent);

                for (int blade = 0; blade < blades; blade++) {
                    // Blades spread over half a turn because a strip rotated by a full half turn
                    // lies in the same plane. Three blades sit at 0, 60 and 120 degrees before
                    // spin.
                    float bladeAngle = (float) (Math.PI * blade / blades) + spin;
                    // Only an angle of exactly zero, meaning blade 0 with no spin, skips the
                    // rotation.
                    Vec3 side = bladeAngle == 0.0F
                            ? base
                            : rotateAbout(base, tangent, bladeAngle);
                    emitQuad(sink, left, right, side, leftWidth, rightWidth, u0, u1, red, green, blue, alpha, light);
                    quads++;
                }
            }
        }

        // The face counts as one quad and is emitted even when no strip was.
        if (style.hasFace()) {
            // The face sits at the head parameter, the same point the trail ends at.
            emitFace(sink, path.pointAtParameter(head), view, style, spin, alpha);
            quads++;
        }
        return quads;
    }

    /**
     * One camera-facing square quad at the projectile, built on two unit axes perpendicular to the
     * line of sight and rotated by {@code spin} about it.
     */
    private static void emitFace(
            @NotNull QuadSink sink,
            @NotNull Vec3 point,
            @NotNull ViewState view,
            @NotNull RibbonStyle style,
            float spin,
            float alpha
    ) {
        Vec3 toEye = view.eye().m_82546_(point);
        // With the eye on the point there is no line of sight, so the reversed look direction
        // stands in to keep the face toward the camera.
        Vec3 forward = toEye.m_82556_() < DEGENERATE_SQR ? view.look().m_82490_(-1.0) : toEye.m_82541_();

        Vec3 across = forward.m_82537_(view.up());
        // Across degenerates when view up is parallel to the line of sight. Any perpendicular
        // keeps the basis valid.
        across = across.m_82556_() < DEGENERATE_SQR ? anyPerpendicular(forward) : across.m_82541_();
        // The second axis completes an orthogonal pair with across, so both half extents are equal
        // and the face is square.
        Vec3 uAxis = across.m_82537_(forward);
        uAxis = uAxis.m_82556_() < DEGENERATE_SQR ? anyPerpendicular(across) : uAxis.m_82541_();

        Vec3 bAxis = across;
        Vec3 cAxis = uAxis;
        if (spin != 0.0F) {
            bAxis = rotateAbout(bAxis, forward, spin);
            cAxis = rotateAbout(cAxis, forward, spin);
        }

        double size = style.faceHalfWidth();
        Vec3 bHalf = bAxis.m_82490_(size);
        Vec3 cHalf = cAxis.m_82490_(size);
        // Corners run around the square in order, so the quad does not cross itself. U follows the
        // b axis and V follows the c axis.
        Vec3 v0 = point.m_82546_(bHalf).m_82546_(cHalf);
        Vec3 v1 = point.m_82546_(bHalf).m_82549_(cHalf);
        Vec3 v2 = point.m_82549_(bHalf).m_82549_(cHalf);
        Vec3 v3 = point.m_82549_(bHalf).m_82546_(cHalf);

        float u0 = style.faceMinU();
        float u1 = style.faceMaxU();
        float red = style.red();
        float green = style.green();
        float blue = style.blue();
        int light = style.light();
        sink.vertex(v0.f_82479_, v0.f_82480_, v0.f_82481_, u0, 0.0F, red, green, blue, alpha, light);
        sink.vertex(v1.f_82479_, v1.f_82480_, v1.f_82481_, u0, 1.0F, red, green, blue, alpha, light);
        sink.vertex(v2.f_82479_, v2.f_82480_, v2.f_82481_, u1, 1.0F, red, green, blue, alpha, light);
        sink.vertex(v3.f_82479_, v3.f_82480_, v3.f_82481_, u1, 0.0F, red, green, blue, alpha, light);
    }

    /**
     * The unit direction perpendicular to both the tangent and the line of sight to {@code point},
     * so a strip spread along it faces the camera.
     */
    @NotNull
    private static Vec3 cameraFacingSide(@NotNull Vec3 point, @NotNull Vec3 eye, @NotNull Vec3 tangent) {
        Vec3 fromEye = point.m_82546_(eye);
        Vec3 side = fromEye.m_82537_(tangent);
        if (side.m_82556_() < DEGENERATE_SQR) {
            // Looking straight down the tangent. The ribbon is edge-on to us and any side will do.
            return anyPerpendicular(tangent);
        }
        return side.m_82541_();
    }

    /** Any unit vector perpendicular to {@code axis}, picked from whichever basis direction is least parallel to it. */
    @NotNull
    private static Vec3 anyPerpendicular(@NotNull Vec3 axis) {
        double ax = Math.abs(axis.f_82479_);
        double ay = Math.abs(axis.f_82480_);
        double az = Math.abs(axis.f_82481_);
        Vec3 helper;
        // Taking the smallest component keeps the cross product far from zero. For axis (0, 0, 1)
        // this picks x.
        if (ax <= ay && ax <= az) {
            helper = new Vec3(1.0, 0.0, 0.0);
        } else if (ay <= az) {
            helper = new Vec3(0.0, 1.0, 0.0);
        } else {
            helper = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 perpendicular = axis.m_82537_(helper);
        // Reached only for a near-zero axis, where a fixed up vector is returned instead of
        // normalizing nothing.
        return perpendicular.m_82556_() < DEGENERATE_SQR
                ? new Vec3(0.0, 1.0, 0.0)
                : perpendicular.m_82541_();
    }

    /** Rotates {@code vector}, which must be perpendicular to the unit {@code axis}, about that axis. */
    @NotNull
    private static Vec3 rotateAbout(@NotNull Vec3 vector, @NotNull Vec3 axis, float radians) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        // This is the rotation formula with the along-axis term dropped, which holds only because
        // vector is perpendicular to axis. A unit input stays unit length.
        return vector.m_82490_(cosine)
                .m_82549_(axis.m_82537_(vector).m_82490_(sine));
    }

    /**
     * Emits one strip quad: near-left, far-left, far-right, near-right.
     */
    private static void emitQuad(
            @NotNull QuadSink sink,
            @NotNull Vec3 near,
            @NotNull Vec3 far,
            @NotNull Vec3 side,
            float nearWidth,
            float farWidth,
            float u0,
            float u1,
            float red,
            float green,
            float blue,
            float alpha,
            int light
    ) {
        // Width is a half-width, so the strip spans twice it, centred on the path.
        Vec3 nearOutward = side.m_82490_(nearWidth);
        Vec3 farOutward = side.m_82490_(farWidth);

        Vec3 nearLeft = near.m_82546_(nearOutward);
        Vec3 farLeft = far.m_82546_(farOutward);
        Vec3 farRight = far.m_82549_(farOutward);
        Vec3 nearRight = near.m_82549_(nearOutward);

        // Exactly four vertex calls per quad. The OBJ dump indexes each face as four consecutive
        // vertices.
        sink.vertex(nearLeft.f_82479_, nearLeft.f_82480_, nearLeft.f_82481_, u0, 0.0F, red, green, blue, alpha, light);
        sink.vertex(farLeft.f_82479_, farLeft.f_82480_, farLeft.f_82481_, u1, 0.0F, red, green, blue, alpha, light);
        sink.vertex(farRight.f_82479_, farRight.f_82480_, farRight.f_82481_, u1, 1.0F, red, green, blue, alpha, light);
        sink.vertex(nearRight.f_82479_, nearRight.f_82480_, nearRight.f_82481_, u0, 1.0F, red, green, blue, alpha, light);
    }
}
