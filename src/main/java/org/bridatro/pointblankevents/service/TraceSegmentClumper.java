/*
 * Reduces a trace to fewer segments in one pass over the input. Each surviving segment is compared
 * with the last output segment: it is merged when the gap and the angle are both within limits,
 * and appended otherwise. Output is never longer than maxSegments, and input after the cap is not
 * read.
 */
package org.bridatro.pointblankevents.service;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.trace.TraceSegment;

/**
 * Trace segment clumping: consecutive segments that join closely at a small
 * angle are merged, short segments are dropped, and the output is capped.
 */
public enum TraceSegmentClumper {
    ;

    @NotNull
    public static List<TraceSegment> clump(@NotNull List<TraceSegment> segments,
                                           double maxAngleDeg,
                                           double maxJoinDistance,
                                           double minSegmentLength,
                                           int maxSegments) {
        // Also returns an empty list when every segment is null or shorter than minSegmentLength.
        if (segments.isEmpty() || maxSegments <= 0) {
            return List.of();
        }

        double minLengthSqr = minSegmentLength * minSegmentLength;
        double maxDistanceSqr = maxJoinDistance * maxJoinDistance;
        // maxAngleDeg passes through Mth.m_14008_ with bounds 0 and 180 before the conversion to
        // radians.
        double maxAngleRad = Math.toRadians(Mth.m_14008_(maxAngleDeg, 0.0D, 180.0D));
        List<TraceSegment> output = new ArrayList<>(Math.min(segments.size(), maxSegments));
        // Holds the last output segment's direction. It is null after a merge, so the next
        // comparison reads the merged segment's own direction.
        Vec3 previousDirection = null;

        for (TraceSegment segment : segments) {
            if (segment == null || segment.lengthSqr() < minLengthSqr) {
                continue;
            }
            if (output.isEmpty()) {
                output.add(segment);
            } else {
                TraceSegment previous = output.get(output.size() - 1);
                if (previousDirection == null) {
                    previousDirection = previous.direction();
                }
                Vec3 segmentDirection = segment.direction();
                // Example with 10°: A→B heading east, then B→C at 5° starting within join
                // distance, merges to A→C. A later segment is then tested against A→C, not B→C, so
                // drift can build up.
                boolean shouldMerge = previous.end().m_82557_(segment.start()) <= maxDistanceSqr
                        && withinAngle(previousDirection, segmentDirection, maxAngleRad);
                if (shouldMerge) {
                    output.set(output.size() - 1, new TraceSegment(previous.start(), segment.end()));
                    previousDirection = null;
                } else {
                    output.add(segment);
                    previousDirection = segmentDirection;
                }
            }
            // Checked after each kept segment, so once the cap is reached, later input cannot even
            // merge into the last segment.
            if (output.size() >= maxSegments) {
                break;
            }
        }
        return output;
    }

    private static boolean withinAngle(@NotNull Vec3 directionA,
                                       @NotNull Vec3 directionB,
                                       double maxAngleRad) {
        // A near-zero direction never counts as within the angle, so such segments are appended
        // rather than merged.
        if (directionA.m_82556_() < 1.0E-12D || directionB.m_82556_() < 1.0E-12D) {
            return false;
        }
        // Math.acos gives NaN outside −1..1, which would make the comparison false. The value is
        // bounded to that range first with the m_14008_ call.
        double dot = Mth.m_14008_(directionA.m_82526_(directionB), -1.0D, 1.0D);
        return Math.acos(dot) <= maxAngleRad;
    }
}
