package org.bridatro.pointblankevents.ribbon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.trace.TraceSegment;

/**
 * An immutable polyline a ribbon emanates along, with its cumulative arc
 * lengths and bounding data:
 *
 * <ul>
 *   <li>a <em>center</em> point - the center of the corners' axis-aligned
 *       bounding box;</li>
 *   <li>a <em>bounding radius</em> - half the diagonal of that box.</li>
 * </ul>
 *
 * <p>A straight chord is just two corners ({@link #straight(Vec3, Vec3)}).
 * Deform and branching (see {@link RibbonPathShape}) produce more corners.
 * Degenerate input (null corners, duplicate corners, fewer than two distinct
 * corners) collapses to {@link #EMPTY} instead of throwing.
 */
public final class RibbonPath {

	/** Segments shorter than this (blocks) are dropped. */
	public static final double MIN_SEGMENT_LENGTH = 1.0e-4D;

	/** The fallback: nothing to draw, zero radius, world origin. */
	public static final RibbonPath EMPTY = new RibbonPath(new Vec3[0], new double[0], Vec3.f_82478_, 0.0D);

	private final Vec3[] points;
	private final double[] arcLengths;
	private final Vec3 center;
	private final double radius;

	/**
	 * The arrays are held as given and never copied. Only EMPTY and the factories below create
	 * instances.
	 */
	private RibbonPath(@NotNull Vec3[] points, @NotNull double[] arcLengths, @NotNull Vec3 center, double radius) {
		this.points = points;
		this.arcLengths = arcLengths;
		this.center = center;
		this.radius = radius;
	}

	/** The two-corner chord: {@code from} to {@code to}. */
	@NotNull
	public static RibbonPath straight(@NotNull Vec3 from, @NotNull Vec3 to) {
		return of(List.of(from, to));
	}

	/**
	 * Builds a path from its corners: drops null and duplicate corners and
	 * collapses to {@link #EMPTY} when fewer than two distinct corners remain.
	 */
	@NotNull
	public static RibbonPath of(@NotNull List<Vec3> rawPoints) {
		// This size check runs before nulls are removed. The check after the loop catches lists
		// that shrink below two.
		if (rawPoints.size() < 2) {
			return EMPTY;
		}

		List<Vec3> kept = new ArrayList<>(rawPoints.size());
		// Only consecutive near-duplicates merge. Each corner is compared with the last kept one,
		// so a repeat of an earlier, non-adjacent corner stays.
		for (Vec3 point : rawPoints) {
			if (point == null) {
				continue;
			}
			// Squared distance threshold: corners closer than MIN_SEGMENT_LENGTH are merged.
			if (kept.isEmpty() || kept.get(kept.size() - 1).m_82557_(point) > 1.0e-8D) {
				kept.add(point);
			}
		}
		if (kept.size() < 2) {
			return EMPTY;
		}

		Vec3[] points = kept.toArray(new Vec3[0]);
		double[] arcLengths = new double[points.length];
		double minX = points[0].f_82479_;
		double minY = points[0].f_82480_;
		double minZ = points[0].f_82481_;
		double maxX = minX;
		double maxY = minY;
		double maxZ = minZ;
		for (int i = 1; i < points.length; i++) {
			// arcLengths[0] stays 0 from array initialization. Each entry adds the distance from
			// the previous corner, so the last entry is the total length.
			arcLengths[i] = arcLengths[i - 1] + points[i - 1].m_82554_(points[i]);
			minX = Math.min(minX, points[i].f_82479_);
			minY = Math.min(minY, points[i].f_82480_);
			minZ = Math.min(minZ, points[i].f_82481_);
			maxX = Math.max(maxX, points[i].f_82479_);
			maxY = Math.max(maxY, points[i].f_82480_);
			maxZ = Math.max(maxZ, points[i].f_82481_);
		}

		// Corners (0,0,0), (2,0,0) and (2,2,0) span 0..2 in x and y, giving center (1,1,0) and
		// radius 0.5*sqrt(8), about 1.41. A sphere of that radius encloses every corner.
		Vec3 center = new Vec3((minX + maxX) * 0.5D, (minY + maxY) * 0.5D, (minZ + maxZ) * 0.5D);
		double radius = 0.5D * Math.sqrt((maxX - minX) * (maxX - minX)
				+ (maxY - minY) * (maxY - minY)
				+ (maxZ - minZ) * (maxZ - minZ));
		return new RibbonPath(points, arcLengths, center, radius);
	}

	/** Stitches segments end to end: start of the first, then the end of each. */
	@NotNull
	public static RibbonPath ofSegments(@NotNull List<TraceSegment> segments) {
		if (segments.isEmpty()) {
			return EMPTY;
		}

		// Only the first segment's start is used. Each later start is taken to match the previous
		// end, and any gap becomes a straight joint.
		List<Vec3> points = new ArrayList<>(segments.size() + 1);
		points.add(segments.get(0).start());
		for (TraceSegment segment : segments) {
			points.add(segment.end());
		}
		return of(points);
	}

	/** True when there is less than one drawable segment. */
	public boolean isEmpty() {
		return points.length < 2;
	}

	public int pointCount() {
		return points.length;
	}

	public int segmentCount() {
		return Math.max(0, points.length - 1);
	}

	@NotNull
	public Vec3 point(int index) {
		return points[index];
	}

	/** Arc length (blocks) from the start to the corner at {@code index}. */
	public double arcLength(int index) {
		return arcLengths[index];
	}

	public double totalLength() {
		return points.length == 0 ? 0.0D : arcLengths[arcLengths.length - 1];
	}

	/** Center of the corners' axis-aligned bounding box. */
	@NotNull
	public Vec3 center() {
		return center;
	}

	/** Half the diagonal of the corners' axis-aligned bounding box. */
	public double radius() {
		return radius;
	}

	/**
	 * Point at the normalized parameter {@code t} (0 = start, 1 = end).
	 * Arc-length sampled so parameters map to spatial progress, not to corner
	 * index.
	 */
	@NotNull
	public Vec3 pointAtParameter(float t) {
		if (points.length == 0) {
			return Vec3.f_82478_;
		}
		if (points.length == 1) {
			return points[0];
		}

		double clamped = Mth.m_14036_(t, 0.0F, 1.0F);
		double targetLength = clamped * totalLength();
		// Finds the first corner whose cumulative length reaches the target; the last segment also
		// absorbs any rounding overshoot. For example, corner lengths 0, 3 and 5 with t = 0.8 give
		// target 4, the middle of the second segment.
		for (int i = 1; i < points.length; i++) {
			if (targetLength <= arcLengths[i] || i == points.length - 1) {
				double segmentLength = arcLengths[i] - arcLengths[i - 1];
				double localT = segmentLength <= 0.0D
						? 0.0D
						: (targetLength - arcLengths[i - 1]) / segmentLength;
				return points[i - 1].m_165921_(points[i], Mth.m_14008_(localT, 0.0D, 1.0D));
			}
		}
		return points[points.length - 1];
	}

	/** Normalized parameter (0 = start, 1 = end) of the corner at {@code index}. */
	public float parameterAt(int index) {
		double total = totalLength();
		return total <= 0.0D ? 0.0F : (float) (arcLengths[index] / total);
	}
}
