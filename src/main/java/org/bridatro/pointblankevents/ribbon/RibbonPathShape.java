package org.bridatro.pointblankevents.ribbon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * The trajectory treatments a ribbon can carry, layered deterministically on
 * top of its base {@link RibbonPath}: a spatial-noise deform, branches, a
 * gravity sag, and flicker parameters.
 *
 * <p>Everything here is optional. {@link #STRAIGHT} makes
 * {@link #deform(RibbonPath, long)} a no-op and {@link #branches(RibbonPath, long)} empty.
 *
 * <p>All randomness is seeded ({@code seed} arguments), never wall-clock, so
 * the same inputs always produce the same ribbon.
 *
 * <p>The deform is <em>anchored</em>: the offset envelope fades in over
 * {@code jitterAnchor} of the length from each endpoint, so jitter wobbles the
 * body of the ribbon, never the endpoints themselves.
 */
public record RibbonPathShape(
		/** Max lateral displacement mid-ribbon (blocks); 0 = no jitter. */
		float jitterAmplitude,
		/** Interior corners each base segment is split with before displacing (0 = no jitter). */
		int jitterSegments,
		/** Fraction of the ribbon length at each end over which the jitter fades in. */
		float jitterAnchor,
		/** Gravity-sag depth (blocks) at the ribbon's midpoint; 0 = no sag. */
		float sag,
		/** Number of branch sub-paths splitting off the main trunk (0 = no branches). */
		int branchCount,
		/** Branch length as a fraction of the trunk's total length. */
		float branchLength,
		/** Branch angular spread: 0 = trunk direction, 1 = perpendicular to it. */
		float branchSpread,
		/** Number of flicker steps. */
		int flickerCount,
		/** Flicker interval in milliseconds. */
		long flickerIntervalMillis
) {
	/** A plain straight line: deform/branches are no-ops. */
	public static final RibbonPathShape STRAIGHT = new RibbonPathShape(0f, 0, 0f, 0f, 0, 0f, 0f, 1, 0L);

	/** Upper bound on the number of interior corners {@link #deform(RibbonPath, long)} adds per segment. */
	public static final int MAX_JITTER_SEGMENTS = 64;
	public static final int MAX_BRANCHES = 16;

	/** Upper bound on flicker steps. */
	public static final int MAX_FLICKER = 8;

	/** Hard clamp on jitter amplitude (blocks). */
	public static final float MAX_AMPLITUDE = 16.0f;

	/** Default endpoint anchor: the ribbon breathes only in its middle 84%. */
	public static final float DEFAULT_ANCHOR = 0.08f;

	/** Salt XORed into the seed so branch placement/direction don't correlate with deform offsets. */
	private static final long BRANCH_SEED_MIX = 0x9E3779B97F4A7C15L;

	/** Branch anchors are placed between these parameters along the trunk. */
	private static final float BRANCH_FIRST = 0.20f;
	private static final float BRANCH_LAST = 0.85f;

	/** Shortest branch as a fraction of the full branch length. */
	private static final double BRANCH_LENGTH_MIN_SCALE = 0.35;

	/** Tangent-finite-difference step for branch headings; clamped at the path ends. */
	private static final float TANGENT_SAMPLE = 0.01f;

	/** Below this absolute Y component the perpendicular-basis seed is the Y axis, otherwise the X axis. */
	private static final double AXIS_PARALLEL_LIMIT = 0.90;

	public RibbonPathShape {
		// Clamp, don't reject.
		jitterAmplitude = Mth.m_14036_(jitterAmplitude, 0.0f, MAX_AMPLITUDE);
		jitterSegments = Mth.m_14045_(jitterSegments, 0, MAX_JITTER_SEGMENTS);
		// The anchor is capped at 0.5 so the start and end fades never overlap. At 0.5 the
		// envelope peaks only at the midpoint.
		jitterAnchor = Mth.m_14036_(jitterAnchor, 0.0f, 0.5f);
		sag = Mth.m_14036_(sag, -MAX_AMPLITUDE, MAX_AMPLITUDE);
		branchCount = Mth.m_14045_(branchCount, 0, MAX_BRANCHES);
		branchLength = Mth.m_14036_(branchLength, 0.0f, 1.0f);
		branchSpread = Mth.m_14036_(branchSpread, 0.0f, 1.0f);
		flickerCount = Mth.m_14045_(flickerCount, 1, MAX_FLICKER);
		flickerIntervalMillis = Math.max(0L, flickerIntervalMillis);
	}

	/** True when {@link #deform(RibbonPath, long)} would return the base path verbatim. */
	public boolean isStraight() {
		// Jitter needs both a positive amplitude and interior corners, but sag alone is enough to
		// make the shape non-straight.
		return (jitterAmplitude <= 0.0f || jitterSegments <= 0) && sag == 0.0f;
	}

	/** True when {@link #branches(RibbonPath, long)} would return anything. */
	public boolean hasBranches() {
		return branchCount > 0 && branchLength > 0.0f;
	}

	/**
	 * The base path split into {@code jitterSegments + 1} straight sub-segments per
	 * corner pair, each interior corner offset transverse to the direction of
	 * travel inside the {@code jitterAnchor} envelope, plus a parabolic gravity
	 * dip scaled by the normalized arc parameter. Deterministic in {@code seed};
	 * no-op (the base instance) for {@link #isStraight()} shapes or degenerate paths.
	 */
	@NotNull
	public RibbonPath deform(@NotNull RibbonPath path, long seed) {
		if (path.isEmpty() || isStraight()) {
			return path;
		}

		Random random = new Random(seed);
		double total = path.totalLength();
		if (total <= RibbonPath.MIN_SEGMENT_LENGTH) {
			return path;
		}

		List<Vec3> corners = new ArrayList<>(path.pointCount() + path.segmentCount() * jitterSegments);
		corners.add(path.point(0));
		for (int segment = 0; segment < path.segmentCount(); segment++) {
			Vec3 start = path.point(segment);
			Vec3 end = path.point(segment + 1);
			Vec3 delta = end.m_82546_(start);
			double length = delta.m_82553_();
			if (length <= RibbonPath.MIN_SEGMENT_LENGTH) {
				continue;
			}

			Vec3 direction = delta.m_82490_(1.0D / length);
			Vec3[] basis = perpendicularBasis(direction);
			// Sag alone still needs one interior corner per segment to bend through.
			int splits = jitterSegments > 0 ? jitterSegments : 1;
			for (int sub = 1; sub <= splits; sub++) {
				// Splits are evenly spaced within the segment, so 3 splits give localT 0.25, 0.5
				// and 0.75. globalT is the arc fraction of the whole path, so envelope and sag
				// span the ribbon rather than each segment.
				double localT = (double) sub / (splits + 1);
				Vec3 base = start.m_82549_(delta.m_82490_(localT));
				double globalT = (path.arcLength(segment) + length * localT) / total;
				// Random draws happen in corner order, two per jittered corner. Changing
				// jitterSegments or the corner count therefore reshuffles every later offset.
				corners.add(offset(base, basis, globalT, random));
			}
			corners.add(end);
		}

		return RibbonPath.of(corners);
	}

	/**
	 * Deterministic pseudo-branches: sub-paths anchored on the trunk at
	 * {@code branchCount} points between {@link #BRANCH_FIRST} and {@link #BRANCH_LAST}
	 * of the trunk length, headed off by {@link #branchSpread} from the local
	 * tangent, {@link #branchLength} of the trunk long (randomly shortened by up
	 * to 65%), deformed with a proportionally reduced copy of this shape's
	 * jitter. Empty when {@link #hasBranches()} is false or the trunk is
	 * degenerate - each branch is itself a {@link RibbonPath}.
	 */
	@NotNull
	public List<RibbonPath> branches(@NotNull RibbonPath path, long seed) {
		if (path.isEmpty() || !hasBranches()) {
			return List.of();
		}

		double trunkLength = path.totalLength();
		if (trunkLength <= RibbonPath.MIN_SEGMENT_LENGTH) {
			return List.of();
		}

		Random random = new Random(seed ^ BRANCH_SEED_MIX);
		List<RibbonPath> result = new ArrayList<>(branchCount);
		for (int i = 0; i < branchCount; i++) {
			// Each kept branch draws a float (t), a double (angle), a double (length) and a long
			// (deform seed). A skipped branch draws only the first three, which shifts every later
			// branch.
			float t = Mth.m_14179_(random.nextFloat(), BRANCH_FIRST, BRANCH_LAST);
			Vec3 anchor = path.pointAtParameter(t);
			Vec3 tangent = tangentAt(path, t);

			Vec3[] basis = perpendicularBasis(tangent);
			double angle = random.nextDouble() * Math.PI * 2.0;
			Vec3 wide = basis[0].m_82490_(Math.cos(angle)).m_82549_(basis[1].m_82490_(Math.sin(angle)));
			// Spread 0 follows the tangent, 0.5 tilts 45 degrees and 1 is perpendicular. The angle
			// above picks which side of the tangent.
			double tilt = branchSpread * (float) (Math.PI / 2.0);
			Vec3 heading = tangent.m_82490_(Math.cos(tilt)).m_82549_(wide.m_82490_(Math.sin(tilt))).m_82541_();

			// For example, trunk 10 and branchLength 0.5 give a branch of 1.75 to 5 blocks, since
			// the scale lies in 0.35..1.
			double magnitude = trunkLength * branchLength * Mth.m_14139_(random.nextDouble(), BRANCH_LENGTH_MIN_SCALE, 1.0);
			if (magnitude <= RibbonPath.MIN_SEGMENT_LENGTH) {
				continue;
			}

			RibbonPath branch = RibbonPath.straight(anchor, anchor.m_82549_(heading.m_82490_(magnitude)));
			// A branch gets the trunk's jitter parameters without sag or further branches,
			// with the amplitude scaled by the branch's share of the trunk length.
			RibbonPathShape branchShape = new RibbonPathShape(
					(float) (jitterAmplitude * (magnitude / trunkLength)), jitterSegments, jitterAnchor, 0f, 0, 0f, 0f, 1, 0L
			);
			// For example, amplitude 2 on a 5-block branch of a 10-block trunk becomes 1. If the
			// scaled amplitude reaches 0, the branch comes back straight.
			result.add(branchShape.deform(branch, random.nextLong()));
		}
		return List.copyOf(result);
	}

	/** {@code onLine} offset by a radial displacement inside {@link #envelope} plus the sag dip at {@code globalT}. */
	@NotNull
	private Vec3 offset(@NotNull Vec3 onLine, @NotNull Vec3[] basis, double globalT, @NotNull Random random) {
		double envelope = envelope(globalT);
		Vec3 point = onLine;
		if (jitterAmplitude > 0.0f && jitterSegments > 0 && envelope > 0.0D) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			// The radius is uniform in 0..amplitude*envelope rather than area-weighted, so offsets
			// cluster toward the base line.
			double radius = jitterAmplitude * envelope * random.nextDouble();
			point = point.m_82549_(basis[0].m_82490_(Math.cos(angle) * radius)).m_82549_(basis[1].m_82490_(Math.sin(angle) * radius));
		}
		// 4t(1-t) reaches 1 at t = 0.5. At t = 0.25 the dip is 0.75 of sag.
		if (sag != 0.0f) {
			// Parabolic dip: 0 at both ends, sag at the midpoint; applied regardless of the envelope.
			point = point.m_82492_(0.0D, sag * 4.0D * globalT * (1.0D - globalT), 0.0D);
		}
		return point;
	}

	/** 0 at the endpoints, 1 across the middle {@code 1 - 2*anchor} of the ribbon; linear fades in between. */
	private double envelope(double globalT) {
		double clamped = Mth.m_14008_(globalT, 0.0D, 1.0D);
		if (jitterAnchor <= 0.0f) {
			// With no anchor, the envelope is 1 everywhere except at the exact endpoints.
			return clamped <= 0.0D || clamped >= 1.0D ? 0.0D : 1.0D;
		}
		if (clamped < jitterAnchor) {
			return clamped / jitterAnchor;
		}
		if (clamped > 1.0D - jitterAnchor) {
			return (1.0D - clamped) / jitterAnchor;
		}
		return 1.0D;
	}

	/**
	 * An orthonormal basis {@code {u, v}} perpendicular to the unit
	 * {@code direction}, seeded from a world axis it is not nearly parallel
	 * with so the seed cross product is never degenerate.
	 */
	@NotNull
	private static Vec3[] perpendicularBasis(@NotNull Vec3 direction) {
		// direction must be unit length. Crossing it with an axis it nearly parallels would leave
		// a near-zero vector to normalize.
		Vec3 seed = Math.abs(direction.f_82480_) < AXIS_PARALLEL_LIMIT ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
		Vec3 u = direction.m_82537_(seed).m_82541_();
		Vec3 v = direction.m_82537_(u).m_82541_();
		return new Vec3[] {u, v};
	}

	/** Unit tangent of {@code path} at {@code t}, central finite difference clamped at the path ends; world up when degenerate. */
	@NotNull
	private static Vec3 tangentAt(@NotNull RibbonPath path, float t) {
		Vec3 before = path.pointAtParameter(Math.max(0.0f, t - TANGENT_SAMPLE));
		Vec3 after = path.pointAtParameter(Math.min(1.0f, t + TANGENT_SAMPLE));
		Vec3 delta = after.m_82546_(before);
		return delta.m_82553_() <= RibbonPath.MIN_SEGMENT_LENGTH ? new Vec3(0.0D, 1.0D, 0.0D) : delta.m_82541_();
	}
}
