package org.bridatro.pointblankevents.ribbon;

import org.jetbrains.annotations.NotNull;

/**
 * Detail tiers in declaration order, from most detailed to not drawn at all; stepping
 * between them is done with {@link #worse} and {@link #better}.
 */
public enum RibbonTier {

    /** Everything the ribbon asked for. */
    FULL(16, 64, 1F),

    /**
     * Allows at most 2 blades and 32 subdivisions, at full opacity.
     */
    REDUCED(2, 32, 1F),

    MINIMAL(1, 1, 1F),

    /** Minimal, and nearly transparent. */
    FADED(1, 1, 0.35F),

    /** Not drawn at all this frame. */
    CULLED(0, 0, 0F);

    private final int bladeCap;
    private final int subdivisionCap;
    private final float alphaScale;

    RibbonTier(int bladeCap, int subdivisionCap, float alphaScale) {
        this.bladeCap = bladeCap;
        this.subdivisionCap = subdivisionCap;
        this.alphaScale = alphaScale;
    }

    /** Caps a wanted blade count at this tier. */
    public int blades(int requested) {
        // There is no floor here, so CULLED's cap of 0 yields 0 blades, and a request of 0 stays
        // 0.
        return Math.min(requested, bladeCap);
    }

    /** Caps a wanted subdivision count at this tier; never below 1. */
    public int subdivisions(int requested) {
        // The floor applies even to CULLED: its cap of 0 still yields 1 subdivision.
        return Math.max(1, Math.min(requested, subdivisionCap));
    }

    /** The opacity multiplier: 1 except for [#FADED] and [#CULLED]. */
    public float alphaScale() {
        return alphaScale;
    }

    /** `false` only for [#CULLED]. */
    public boolean isDrawn() {
        return this != CULLED;
    }

    /** Moves `steps` tiers toward [#CULLED], clamped to the first and last tier. */
    public @NotNull RibbonTier worse(int steps) {
        RibbonTier[] tiers = values();
        // Stepping follows declaration order, so reordering the constants changes every result.
        // For example, FULL.worse(2) is MINIMAL, and CULLED.worse(1) stays CULLED.
        return tiers[Math.min(tiers.length - 1, Math.max(0, ordinal() + steps))];
    }

    /** Moves `steps` tiers back toward [#FULL]; negative `steps` degrade instead. */
    public @NotNull RibbonTier better(int steps) {
        return worse(-steps);
    }
}
