package org.bridatro.pointblankevents.client.overlay;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Measures and caches a bounding sphere (centre in xyz, radius in w) per baked gun model.
 * The sphere is fitted from the vertices drawn through a {@link Probe} during an overlay pass. */
public final class GunOverlayModelBounds {
	/** Fallback used until a model has been measured */
	public static final Vector4f UNMEASURED = new Vector4f(0F, 0F, 0F, 0.5F);

	/** Shifts the sphere centre upwards by this fraction of the box's half-height */
	private static final float BARREL_LINE_BIAS = 0.25F;

	/** Measured spheres per baked model, keyed by identity */
	private static final Map<BakedGeoModel, Vector4f> CACHE = new IdentityHashMap<>();

	private GunOverlayModelBounds() {
	}

	/** The model's measured sphere, or null when it has not been measured yet: callers fall back to {@link #UNMEASURED}. */
	@Nullable
	public static Vector4f get(@NotNull final BakedGeoModel model) {
		return CACHE.get(model);
	}

	/** A consumer that forwards to the delegate while recording the model-space positions of the vertices passing through. */
	@NotNull
	public static Probe probe(@NotNull final VertexConsumer delegate) {
		return new Probe(delegate);
	}

	public static final class Probe implements VertexConsumer {
		/** Current forwarding target; re-pointed when the buffer changes between passes */
		private VertexConsumer delegate;
		private final Matrix4f toModel = new Matrix4f();
		/**
		 * Min starts at the largest float and max at its negative, so the first recorded vertex
		 * replaces both.
		 */
		private final Vector3f min = new Vector3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		private final Vector3f max = new Vector3f(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		private boolean any;

		private Probe(@NotNull final VertexConsumer delegate) {
			this.delegate = delegate;
		}

		/** Sets the matrix that maps incoming vertex positions into model space. */
		public void setToModel(@NotNull final Matrix4f matrix) {
			this.toModel.set(matrix);
		}

		/** Re-points the forwarding target */
		public void setDelegate(@NotNull final VertexConsumer delegate) {
			this.delegate = delegate;
		}

		/** Stores the fitted sphere for the model. Skipped when no vertex was seen */
		public void commit(@NotNull final BakedGeoModel model) {
			// A pass that drew no vertex caches nothing, so the model stays unmeasured and can be
			// probed again.
			if (!this.any) {
				return;
			}
			// E.g. min (-1,0,-2), max (1,2,2): centre (0,1,0), half (1,1,2). The bias lifts y to
			// 1.25, and the radius is √6 ≈ 2.449.
			final Vector3f centre = new Vector3f(this.min).add(this.max).mul(0.5F);
			final Vector3f half = new Vector3f(this.max).sub(this.min).mul(0.5F);
			centre.y += half.y * BARREL_LINE_BIAS;
			final float radius = half.length(); // Half the box diagonal
			// The radius is floored at 0.05, so a flat or single-point model still gets a usable
			// sphere.
			CACHE.put(model, new Vector4f(centre.x, centre.y, centre.z, Math.max(radius, 0.05F)));
		}

		// Only positions are recorded; every other call is forwarded unchanged
		@Override
		public VertexConsumer m_5483_(final double x, final double y, final double z) {
			// Positions are mapped into model space with the current toModel before extending the
			// box. The delegate still receives the original coordinates.
			final Vector3f local = this.toModel.transformPosition(new Vector3f((float) x, (float) y, (float) z));
			this.min.min(local);
			this.max.max(local);
			this.any = true;
			return this.delegate.m_5483_(x, y, z);
		}

		@Override public VertexConsumer m_6122_(final int r, final int g, final int b, final int a) { return this.delegate.m_6122_(r, g, b, a); }
		@Override public VertexConsumer m_7421_(final float u, final float v) { return this.delegate.m_7421_(u, v); }
		@Override public VertexConsumer m_7122_(final int u, final int v) { return this.delegate.m_7122_(u, v); }
		@Override public VertexConsumer m_7120_(final int u, final int v) { return this.delegate.m_7120_(u, v); }
		@Override public VertexConsumer m_5601_(final float nx, final float ny, final float nz) { return this.delegate.m_5601_(nx, ny, nz); }
		@Override public void m_5752_() { this.delegate.m_5752_(); }
		@Override public void m_7404_(final int r, final int g, final int b, final int a) { this.delegate.m_7404_(r, g, b, a); }
		@Override public void m_141991_() { this.delegate.m_141991_(); }
	}
}
