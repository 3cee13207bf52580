package org.bridatro.pointblankevents.ribbon;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * The camera: where the eye is, where it points, how wide it sees and how many pixels it has.
 *
 * @param eye            the camera position.
 * @param look           the view direction, unit length.
 * @param up             the up vector, unit length.
 * @param fovDegrees     the vertical field of view, in degrees.
 * @param viewportWidth  the render target's width, in pixels.
 * @param viewportHeight the render target's height, in pixels.
 */
public record ViewState(
        @NotNull Vec3 eye,
        @NotNull Vec3 look,
        @NotNull Vec3 up,
        float fovDegrees,
        int viewportWidth,
        int viewportHeight
) {

    /** The smallest depth used when converting distances to pixels. */
    private static final double MIN_DISTANCE = 1.0E-3;

    /**
     * @param eye            the camera position.
     * @param look           the view direction; need not be normalised.
     * @param up             the up vector; need not be normalised.
     * @param fovDegrees     the vertical field of view; clamped into `1..179`.
     * @param viewportWidth  the render target's width; at least 1.
     * @param viewportHeight the render target's height; at least 1.
     */
    public ViewState {
        // A null or near-zero look falls back to +Z and up to +Y. The constructor does not make up
        // perpendicular to look; looking() does that.
        look = normalizeOr(look, new Vec3(0, 0, 1));
        up = normalizeOr(up, new Vec3(0, 1, 0));
        fovDegrees = Mth.m_14036_(fovDegrees, 1F, 179F);
        viewportWidth = Math.max(1, viewportWidth);
        viewportHeight = Math.max(1, viewportHeight);
    }

    /**
     * Builds a view state from a look direction, deriving an orthonormal `up`
     * with the world up axis.
     *
     * @param eye            the camera position.
     * @param look           the view direction; need not be normalised.
     * @param fovDegrees     the vertical field of view.
     * @param viewportWidth  the render target's width, in pixels.
     * @param viewportHeight the render target's height, in pixels.
     * @return a normalised view state.
     */
    public static @NotNull ViewState looking(
            @NotNull Vec3 eye,
            @NotNull Vec3 look,
            float fovDegrees,
            int viewportWidth,
            int viewportHeight
    ) {
        // The look direction is normalised first, so the vertical test below reads a unit-length
        // component.
        Vec3 forward = normalizeOr(look, new Vec3(0, 0, 1));
        // Around vertical look direction world up collapses; borrow a stable axis instead of NaN
        Vec3 worldUp = Math.abs(forward.f_82480_) > 0.999 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 side = forward.m_82537_(worldUp);
        Vec3 up = normalizeOr(side.m_82537_(forward), new Vec3(0, 1, 0));
        return new ViewState(eye, forward, up, fovDegrees, viewportWidth, viewportHeight);
    }

    /**
     * How many pixels one block spans at perpendicular `distance` from the eye.
     *
     * @param distance the depth into the view; values below the floor depth are raised to
     *                 it so a point at the eye itself never divides by zero.
     * @return the screen scale, in pixels per block.
     */
    public double pixelsPerBlockAt(double distance) {
        // The floor depth keeps a point at or behind the eye from dividing by zero or going
        // negative.
        double depth = Math.max(MIN_DISTANCE, distance);
        double tanHalfFov = Math.tan(Math.toRadians(fovDegrees) * 0.5);
        // For example, a 70° FOV, 1080 px height and 10 blocks give 1080 / (2 * 0.700 * 10) ≈ 77
        // pixels per block.
        return viewportHeight / (2 * tanHalfFov * depth);
    }

    /**
     * The viewport's pixel count.
     */
    public double viewportArea() {
        // The cast to double comes before multiplying, so large viewports cannot overflow int.
        return (double) viewportWidth * viewportHeight;
    }

    /**
     * Whether a spherical volume can possibly be on screen.
     *
     * <p>The view is treated as one symmetric cone, widened by the volume's own
     * angular radius.</p>
     *
     * @param center the volume's centre.
     * @param radius the volume's world-space radius.
     * @return `true` when the volume touches the viewing cone.
     */
    public boolean isVisible(@NotNull Vec3 center, double radius) {
        Vec3 offset = center.m_82546_(eye);
        double distance = offset.m_82553_();
        // The eye is inside the volume
        if (distance <= radius) return true;
        double cosAngle = Mth.m_14008_(offset.m_82526_(look) / distance, -1, 1);
        double angle = Math.acos(cosAngle);
        // Past the early return, distance exceeds radius, so the ratio is below 1; the min only
        // guards against rounding before asin.
        double angularRadius = Math.asin(Math.min(1, radius / distance));
        // Widening the cone by the volume's angular radius counts a sphere as visible when any
        // part of it can enter the cone. This errs toward drawing.
        return angle - angularRadius <= halfConeRadians();
    }

    /**
     * The viewing cone's half-angle, from its vertical FOV and aspect.
     */
    public double halfConeRadians() {
        double tanHalfFov = Math.tan(Math.toRadians(fovDegrees) * 0.5);
        double aspect = (double) viewportWidth / viewportHeight;
        // Half-angle to the screen's corners, so one cone covers the whole viewport
        return Math.atan(tanHalfFov * Math.sqrt(1 + aspect * aspect));
    }

    /**
     * Normalises `v`, or hands back `fallback` when it is null or too short to be
     * a direction.
     */
    private static @NotNull Vec3 normalizeOr(Vec3 v, @NotNull Vec3 fallback) {
        if (v == null || v.m_82556_() < 1.0E-12) return fallback;
        return v.m_82541_();
    }

    public @NotNull Vec3 eye() {
        return eye;
    }

    public @NotNull Vec3 look() {
        return look;
    }

    public @NotNull Vec3 up() {
        return up;
    }
}
