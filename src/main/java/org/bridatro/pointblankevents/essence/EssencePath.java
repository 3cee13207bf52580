package org.bridatro.pointblankevents.essence;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * The geometry of an essence flight, kept free of level, camera and tick state.
 *
 * <p>The lane is sampled as a polyline along the straight segment from source to destination,
 * each point pushed off the line by the arc's shape under a {@code sin(pi t)} envelope, so every
 * shape starts and ends on the two anchors.</p>
 */
public enum EssencePath {
    /**
     * No constants; the enum only holds static geometry helpers.
     */
    ;

    /** Polyline density along the lane. */
    private static final double SEGMENTS_PER_BLOCK = 2.0;
    private static final int MIN_SEGMENTS = 6;
    public static final int MAX_SEGMENTS = 64;

    /**
     * Shorter spans give no points, which avoids dividing by a near-zero length when normalising.
     */
    private static final double MIN_SPAN = 0.001;

    /**
     * The lateral axis a flight deviates along, perpendicular to both the flight axis and the
     * line of sight so a bent stream reads in profile.
     */
    public static @NotNull Vec3 viewLateral(@NotNull Vec3 axis, @NotNull Vec3 viewDirection) {
        // Looking straight down the stream leaves no usable cross product; any perpendicular
        // of the axis is used instead.
        Vec3 cross = axis.m_82537_(viewDirection);
        return cross.m_82556_() < 1.0e-6 ? anyPerpendicular(axis) : cross.m_82541_();
    }

    /**
     * Any unit vector perpendicular to {@code axis}.
     *
     * <p>Never zero: a degenerate axis still yields a direction.</p>
     */
    public static @NotNull Vec3 anyPerpendicular(@NotNull Vec3 axis) {
        // m_82556_ is the squared length, so 1.0e-6 treats axes shorter than 0.001 blocks as zero.
        if (axis.m_82556_() < 1.0e-6) {
            return new Vec3(1.0, 0.0, 0.0);
        }
        Vec3 unit = axis.m_82541_();
        // Crosses with Y unless the axis is within about 26° of vertical (|y| ≥ 0.9). In that case
        // X is used, so the cross product stays well away from zero.
        Vec3 reference = Math.abs(unit.f_82480_) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        return unit.m_82537_(reference).m_82541_();
    }

    /**
     * The polyline one mote travels from {@code from} to {@code to}.
     *
     * @param lateral   axis the deviation is built around
     * @param bow       base deviation distance, in blocks
     * @param hops      hop count for the {@code Hop} arc
     * @param turns     orbit count for the {@code Spiral} arc
     * @param wander    how much {@code wanderSeed} scales the deviation, in [0, 1]
     * @param wanderSeed scales this mote's deviation and sets the {@code Spiral} phase
     */
    public static @NotNull List<Vec3> build(
            @NotNull Vec3 from,
            @NotNull Vec3 to,
            @NotNull Vec3 lateral,
            @NotNull EssenceArc arc,
            double bow,
            int hops,
            double turns,
            double wander,
            double wanderSeed
    ) {
        Vec3 span = to.m_82546_(from);
        double length = span.m_82553_();
        if (length < MIN_SPAN) {
            return List.of();
        }
        if (!arc.deviates() || bow <= 0.0) {
            // Two points are enough for an unbent line, whatever the length.
            return List.of(from, to);
        }

        Vec3 axis = span.m_82490_(1.0 / length);
        // side is made perpendicular to the axis even when lateral is not, and up completes an
        // orthonormal frame.
        Vec3 side = orthogonalTo(axis, lateral);
        Vec3 up = axis.m_82537_(side).m_82541_();
        // For a seed in [0, 1], lean lies in [1 - wander, 1 + wander]. For example, bow 1.4,
        // wander 0.45 and seed 1 give a reach of 1.4 × 1.45 = 2.03.
        double lean = 1.0 + wander * (wanderSeed * 2.0 - 1.0);
        double reach = bow * lean;

        int segments = segmentsFor(length);
        // Holds segments + 1 points, so both anchors are included exactly.
        List<Vec3> points = new ArrayList<>(segments + 1);
        for (int index = 0; index <= segments; index++) {
            double t = (double) index / segments;
            Vec3 base = from.m_82549_(span.m_82490_(t));
            points.add(base.m_82549_(deviation(arc, side, up, t, reach, hops, turns, wanderSeed)));
        }
        return points;
    }

    private static @NotNull Vec3 deviation(
            @NotNull EssenceArc arc,
            @NotNull Vec3 side,
            @NotNull Vec3 up,
            double t,
            double reach,
            int hops,
            double turns,
            double phase
    ) {
        // sin(pi t) is zero at both ends, so every shape returns to the two anchors.
        double envelope = Math.sin(Math.PI * t);
        return switch (arc) {
            case STRAIGHT -> Vec3.f_82478_;
            // Bows sideways, with a quarter as much lift; at t = 0.5 the sideways offset equals
            // reach.
            case ARC -> side.m_82490_(reach * envelope).m_82549_(up.m_82490_(reach * envelope * 0.25));
            case HOP -> {
                // Math.max guards against hops of 0. The |sin| term makes hops arches that touch
                // the line in between; for example, 3 hops touch it at t = 1/3 and 2/3.
                double hop = Math.abs(Math.sin(Math.PI * Math.max(1, hops) * t));
                yield up.m_82490_(reach * envelope * hop).m_82549_(side.m_82490_(reach * envelope * 0.15));
            }
            case SPIRAL -> {
                // turns full revolutions over the flight, and the seed's 2π phase starts each mote
                // at a different angle.
                double angle = Math.PI * 2.0 * turns * t + Math.PI * 2.0 * phase;
                yield side.m_82490_(reach * envelope * Math.cos(angle))
                        .m_82549_(up.m_82490_(reach * envelope * Math.sin(angle)));
            }
        };
    }

    /** The unit component of {@code candidate} perpendicular to {@code axis}. */
    private static @NotNull Vec3 orthogonalTo(@NotNull Vec3 axis, @NotNull Vec3 candidate) {
        Vec3 projected = candidate.m_82546_(axis.m_82490_(candidate.m_82526_(axis)));
        return projected.m_82556_() < 1.0e-6 ? anyPerpendicular(axis) : projected.m_82541_();
    }

    public static int segmentsFor(double length) {
        // For example, 10 blocks give 20 segments, 1 block rounds to 2 and is raised to 6, and 40
        // blocks give 80, capped at 64.
        return Mth.m_14045_((int) Math.round(length * SEGMENTS_PER_BLOCK), MIN_SEGMENTS, MAX_SEGMENTS);
    }
}
