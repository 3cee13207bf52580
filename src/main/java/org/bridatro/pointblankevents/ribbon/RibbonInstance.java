package org.bridatro.pointblankevents.ribbon;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * A live ribbon: an immutable {@link RibbonPath} plus the mutable state a frame-to-frame life needs.
 *
 * <p>The path never changes once built. What changes is <em>how much of it is drawn</em>
 * ({@link #headParameter(long)}), <em>how opaque it is</em> ({@link #fadeProgress(long)}), and the
 * quality it is drawn at ({@link #tier()}).</p>
 */
public final class RibbonInstance {

    private final RibbonPath path;
    private final RibbonStyle style;
    private final long spawnMillis;
    private final boolean localShooter;

    /**
     * A new ribbon starts at FULL with zero dwell until the governor assigns a tier.
     */
    private RibbonTier tier = RibbonTier.FULL;
    private int tierDwell;

    public RibbonInstance(
            @NotNull RibbonPath path,
            @NotNull RibbonStyle style,
            long spawnMillis,
            boolean localShooter
    ) {
        this.path = path;
        this.style = style;
        this.spawnMillis = spawnMillis;
        this.localShooter = localShooter;
    }

    @NotNull
    public RibbonPath path() {
        return path;
    }

    @NotNull
    public RibbonStyle style() {
        return style;
    }

    public long spawnMillis() {
        return spawnMillis;
    }

    /** Whether this ribbon was fired by the local player. */
    public boolean isLocalShooter() {
        return localShooter;
    }

    /** Linear progress through the lifetime, clamped to {@code [0, 1]}. */
    public float progress(long nowMillis) {
        // Elapsed time over lifetime. 250 ms into a 1000 ms life gives 0.25, and times before
        // spawn clamp to 0.
        return Mth.m_14036_((float) (nowMillis - spawnMillis) / style.lifetimeMillis(), 0.0F, 1.0F);
    }

    /** Whether the ribbon has reached the world yet. */
    public boolean hasBegun(long nowMillis) {
        return nowMillis >= spawnMillis;
    }

    /**
     * The path parameter the projectile has reached, in {@code [0, 1]}.
     *
     * <p>1 means it has reached the end of the path. The trail ends {@link RibbonStyle#trailLength()}
     * behind this, and the face is drawn at exactly this point.</p>
     */
    public float headParameter(long nowMillis) {
        double total = path.totalLength();
        if (!style.hasTravel() || total <= 0.0) {
            return 1.0F;
        }
        // Time before spawn counts as zero, so the head then sits at headLead.
        double elapsedSeconds = Math.max(0L, nowMillis - spawnMillis) / 1000.0;
        // Speed 40 per second for 0.5 s plus a lead of 2 gives 22, which on a 44-long path is
        // parameter 0.5.
        double travelled = style.travelSpeed() * elapsedSeconds + style.headLead();
        return (float) Mth.m_14008_(travelled / total, 0.0, 1.0);
    }

    /** The path parameter where the visible trail begins, in {@code [0, 1]}. */
    public float tailParameter(long nowMillis) {
        double total = path.totalLength();
        if (!style.hasTravel() || style.trailLength() <= 0.0F || total <= 0.0) {
            return 0.0F;
        }
        double headDistance = headParameter(nowMillis) * total;
        // Trail length is a world distance. A length of 10 on a 40-long path spans 0.25 of the
        // parameter.
        double tailDistance = headDistance - style.trailLength();
        return (float) Mth.m_14008_(tailDistance / total, 0.0, 1.0);
    }

    /**
     * Where the fade is, in {@code [0, 1]}.
     *
     * <p>For a travelling effect this stays at 0 while it flies and then runs over the window from
     * arrival to the end of the lifetime. Anything else uses plain {@link #progress(long)}.</p>
     */
    public float fadeProgress(long nowMillis) {
        if (!style.hasTravel()) {
            return progress(nowMillis);
        }
        // Travel time for the whole path. The fade holds at 0 until then.
        long arrival = style.travelMillisFor(path.totalLength());
        long elapsed = Math.max(0L, nowMillis - spawnMillis);
        if (elapsed <= arrival) {
            return 0.0F;
        }
        // At least 1 ms, so an arrival at or past the lifetime cannot divide by zero, and the fade
        // then jumps straight to 1.
        long decay = Math.max(1L, style.lifetimeMillis() - arrival);
        return Mth.m_14036_((float) (elapsed - arrival) / decay, 0.0F, 1.0F);
    }

    /** Whether the lifetime has run out and this can be reaped. */
    public boolean isExpired(long nowMillis) {
        // Expires at exactly lifetimeMillis after spawn, the same moment progress reaches 1.
        return nowMillis - spawnMillis >= style.lifetimeMillis();
    }

    /** True for a ribbon that can never render, distinct from one that is merely off-screen. */
    public boolean isBlank() {
        return path.isEmpty() || style.alpha() <= 0.0F;
    }

    /** The quality tier currently assigned to this ribbon. */
    @NotNull
    public RibbonTier tier() {
        return tier;
    }

    /** How many consecutive frames this ribbon has held its current tier. Drives the hysteresis. */
    public int tierDwell() {
        return tierDwell;
    }

    public void setTier(@NotNull RibbonTier next) {
        // Re-setting the same tier counts as a held frame. A different tier restarts the dwell at
        // 0.
        if (tier == next) {
            tierDwell++;
        } else {
            tier = next;
            tierDwell = 0;
        }
    }

    /** A frame where the current tier held. */
    public void holdTier() {
        tierDwell++;
    }
}
