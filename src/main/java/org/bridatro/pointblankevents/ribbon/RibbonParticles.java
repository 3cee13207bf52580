package org.bridatro.pointblankevents.ribbon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * The particle companion a ribbon can carry: which particle type to emit along
 * its trajectory, how dense, and how far it jitters around the curve.
 *
 * <p>This record is data only - it does not emit anything itself. It answers
 * the questions a renderer needs before it can emit any particles at all:
 * which {@link #type()}, {@link #isEmpty() whether to emit}, and
 * {@link #emissions(RibbonPath, long)} for where each one goes and how fast it
 * drifts. The particle type is kept as a raw {@link ResourceLocation}.
 */
public record RibbonParticles(@NotNull ResourceLocation type, int count, float from, float to, float offset, float speed,
                              int color, float scale) {

    /** Upper bound on particles emitted along a single ribbon. */
    public static final int MAX_COUNT = 64;

    /** Upper bound on positional jitter, in blocks. */
    public static final float MAX_OFFSET = 4.0F;

    /** Upper bound on drift velocity. */
    public static final float MAX_SPEED = 8.0F;

    public RibbonParticles {
        // Clamp (do not reject) every numeric input so any value produces a
        // valid emitter rather than throwing on a slightly-out-of-range number.
        count = Mth.m_14045_(count, 0, MAX_COUNT);
        // from and to are bounded separately, so from greater than to survives construction;
        // isEmpty then treats the emitter as empty instead of swapping them.
        from = Mth.m_14036_(from, 0f, 1f);
        to = Mth.m_14036_(to, 0f, 1f);
        offset = Mth.m_14036_(offset, 0f, MAX_OFFSET);
        speed = Mth.m_14036_(speed, 0f, MAX_SPEED);
        scale = Mth.m_14036_(scale, 0.01f, 8f);
    }

    /** True when this emitter contributes nothing at all (no particles requested, or an inverted range). */
    public boolean isEmpty() {
        return count <= 0 || to < from;
    }

    /**
     * Whether this emitter carries a per-particle RGB tint. A negative
     * {@code color} leaves the particle type's own color alone.
     */
    public boolean isTinted() {
        return color >= 0;
    }

    /**
     * A copy of this emitter with {@code color} swapped. Only a tinted emitter
     * (see {@link #isTinted()}) whose color differs gets a new instance;
     * otherwise this returns {@code this} unchanged.
     */
    @NotNull
    public RibbonParticles withColor(int color) {
        return isTinted() && this.color != color
                ? new RibbonParticles(type, count, from, to, offset, speed, color, scale)
                : this;
    }

    /**
     * The concrete {@link Emission}s this emitter describes for {@code path},
     * one per requested particle, deterministic for a given {@code seed}.
     * Returns an empty list for an empty {@code path} or an empty emitter
     * ({@link #isEmpty()}), so callers can call this unconditionally.
     */
    @NotNull
    public List<Emission> emissions(@NotNull RibbonPath path, long seed) {
        if (path.isEmpty() || isEmpty()) {
            return List.of();
        }

        // The seed fixes the whole draw sequence. Each particle takes three doubles for position,
        // then three for velocity, and skips any jitter whose magnitude is 0, so zeroing offset
        // shifts every velocity.
        Random random = new Random(seed);
        List<Emission> emissions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            float stepT = (to - from) / count;
            // Samples sit at the middle of equal slices of from..to. For example, from 0, to 1 and
            // count 4 give t = 0.125, 0.375, 0.625 and 0.875. When from equals to, every particle
            // shares one t.
            float t = from + stepT * (i + 0.5f);

            Vec3 center = path.pointAtParameter(t);
            Vec3 position = center.m_82549_(jitter(random, offset));
            Vec3 velocity = jitter(random, speed);
            emissions.add(new Emission(position, velocity));
        }
        return List.copyOf(emissions);
    }

    @NotNull
    private static Vec3 jitter(@NotNull Random random, float magnitude) {
        if (magnitude <= 0f) {
            return Vec3.f_82478_;
        }

        // Each axis is uniform in [-magnitude, magnitude), so jitter fills a cube, not a sphere.
        // For example, magnitude 2 and a draw of 0.75 give 1.0.
        double x = (random.nextDouble() - 0.5D) * 2.0D * magnitude;
        double y = (random.nextDouble() - 0.5D) * 2.0D * magnitude;
        double z = (random.nextDouble() - 0.5D) * 2.0D * magnitude;
        return new Vec3(x, y, z);
    }
    
    @NotNull
    public ResourceLocation type() {
	    return this.type;
    }

    /** One concrete particle emission: where it appears and which way/how fast it drifts. */
    public record Emission(@NotNull Vec3 position, @NotNull Vec3 velocity) { }
}
