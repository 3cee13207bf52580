package org.bridatro.pointblankevents.ribbon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * Decides, once a frame, which quality tier every live ribbon is drawn at, and summarizes the
 * outcome in a {@linkplain Report report}.
 *
 * <h2>The budget</h2>
 *
 * <p>The main currency is <b>estimated screen coverage</b>, the number of pixels the live ribbons
 * would write. The budget is given in full-viewport multiples and may exceed 1, since translucent
 * ribbons overdraw. A quad budget is checked alongside it.</p>
 *
 * <h2>Degradation</h2>
 *
 * <p>Pressure moves the whole scene to a cheaper {@linkplain RibbonTier tier} first; ribbons are
 * only culled individually when the scene still exceeds the pixel budget.</p>
 *
 * <p>The application order is: base tier, local shooter gets a better tier, the hog gets a worse
 * one, then ribbons are culled by ascending importance until the pixel budget is satisfied. The
 * importance formula is therefore only a final eviction order, not the main quality mechanism.</p>
 *
 * <h2>Hysteresis</h2>
 *
 * <p>A ribbon only re-tiers between drawn tiers after it has held its current tier for
 * {@link Budget#dwellFrames()} frames; the base tier likewise moves one step at a time, at most
 * once per dwell.</p>
 */
public final class RibbonGovernor {

    /** Tier steps granted to ribbons fired by the local player. */
    private static final int LOCAL_SHOOTER_PROMOTION = 1;

    /** Highest pressure each tier, in order from FULL, still handles; beyond the last, FADED applies. */
    private static final double[] PRESSURE_THRESHOLDS = {1.0, 2.0, 4.0};

    private RibbonTier baseTier = RibbonTier.FULL;
    /**
     * Frames the base tier has held. It is reset to 0 only on a step.
     */
    private int baseDwell;

    /** The global tier the field is currently degrading to. */
    @NotNull
    public RibbonTier baseTier() {
        return baseTier;
    }

    /** Drops back to {@link RibbonTier#FULL} and forgets dwell. */
    public void reset() {
        baseTier = RibbonTier.FULL;
        baseDwell = 0;
    }

    /**
     * Walks the live ribbons, culls the ones that cannot or need not be drawn, assigns tiers, and
     * reports.
     */
    @NotNull
    public Report allocate(
            @NotNull List<RibbonInstance> instances,
            @NotNull ViewState view,
            long nowMillis,
            @NotNull Budget budget
    ) {
        List<Candidate> live = new ArrayList<>(instances.size());
        int culled = 0;

        double demandAtFull = 0.0;
        int quadsAtFull = 0;
        for (RibbonInstance instance : instances) {
            boolean alive = !instance.isBlank()
                    && instance.hasBegun(nowMillis)
                    && !instance.isExpired(nowMillis);
            // Every rejected ribbon is set to CULLED, so no tier left from an earlier frame can
            // draw it.
            if (!alive
                    || !view.isVisible(instance.path().center(), instance.path().radius())
                    || RibbonCost.screenWidthPixels(instance, view) < budget.minScreenWidthPixels()) {
                instance.setTier(RibbonTier.CULLED);
                culled++;
                continue;
            }
            // Pressure and the hog test use the FULL cost, so neither depends on the tier this
            // frame's decision produced.
            double atFull = RibbonCost.estimatedPixelsAtFull(instance, view, nowMillis);
            demandAtFull += atFull;
            quadsAtFull += RibbonCost.quads(instance, RibbonTier.FULL, nowMillis);
            live.add(new Candidate(instance, atFull, importance(instance, atFull, nowMillis)));
        }

        // Default 3.0 over a 1920x1080 viewport is about 6.2 million pixels. The floor of 1 keeps
        // the division below finite for a zero-area viewport.
        double pixelBudget = Math.max(1.0, budget.overdrawBudget() * view.viewportArea());
        // The worse of the pixel and quad ratios. A demand of 9 million pixels against 6.2 million
        // gives about 1.45.
        double pressure = Math.max(
                demandAtFull / pixelBudget,
                (double) quadsAtFull / Math.max(1, budget.quadBudget())
        );
        // Moves at most one tier per call, so a spike reaches FADED only after several dwells.
        advanceBaseTier(pressure, budget.dwellFrames());

        // Scene-wide tier first, adjusted per ribbon for the local shooter and for hogs.
        double hogLimit = pixelBudget * budget.hogShare();
        // A local shooter that is also a hog gets a promotion and a demotion that cancel out.
        for (Candidate candidate : live) {
            RibbonTier wanted = baseTier;
            if (candidate.instance().isLocalShooter()) {
                wanted = wanted.better(LOCAL_SHOOTER_PROMOTION);
            }
            // With the default share of 0.35, a ribbon costing over 35% of the pixel budget at
            // FULL drops one tier.
            if (candidate.costAtFull() > hogLimit) {
                wanted = wanted.worse(1);
            }
            // Goes through the dwell check, so the wanted tier may not take effect this frame.
            applyTier(candidate.instance(), wanted, budget.dwellFrames());
        }

        // Still over the pixel budget: cull the least important drawn ribbons until it fits.
        double costAtCurrent = 0.0;
        // Costed at the tiers actually held after the dwell, which can differ from the wanted
        // ones.
        for (Candidate candidate : live) {
            costAtCurrent += RibbonCost.estimatedPixels(
                    candidate.instance(),
                    view,
                    candidate.instance().tier(),
                    nowMillis
            );
        }
        if (costAtCurrent > pixelBudget) {
            // Ascending importance, so the least important are culled first. The sort happens only
            // when over budget.
            live.sort(Comparator.comparingDouble(Candidate::importance));
            for (Candidate candidate : live) {
                if (costAtCurrent <= pixelBudget) {
                    break;
                }
                RibbonInstance instance = candidate.instance();
                if (!instance.tier().isDrawn()) {
                    continue;
                }
                costAtCurrent -= RibbonCost.estimatedPixels(
                        instance,
                        view,
                        instance.tier(),
                        nowMillis
                );
                // Immediate. Leaving CULLED also skips the dwell, so the ribbon can return on the
                // next frame.
                instance.setTier(RibbonTier.CULLED);
                culled++;
            }
        }

        return report(instances, view, nowMillis, culled, pressure, baseTier);
    }

    /** Steps the global tier toward the one the pressure asks for, honouring the dwell. */
    private void advanceBaseTier(double pressure, int dwellFrames) {
        RibbonTier desired = tierForPressure(pressure);
        // The counter also runs while the tier is stable, so the first change after a long calm
        // applies at once.
        if (desired == baseTier) {
            baseDwell++;
            return;
        }
        if (baseDwell < dwellFrames) {
            baseDwell++;
            return;
        }
        // Ordinals grow from FULL toward FADED, so a higher desired ordinal means one step worse,
        // even when the desired tier is several steps away.
        baseTier = desired.ordinal() > baseTier.ordinal() ? baseTier.worse(1) : baseTier.better(1);
        baseDwell = 0;
    }

    @NotNull
    private static RibbonTier tierForPressure(double pressure) {
        // Pressure 1.5 maps to index 1. Anything above 4.0 falls through to FADED.
        for (int i = 0; i < PRESSURE_THRESHOLDS.length; i++) {
            if (pressure <= PRESSURE_THRESHOLDS[i]) {
                return RibbonTier.values()[i];
            }
        }
        return RibbonTier.FADED;
    }

    private static void applyTier(
            @NotNull RibbonInstance instance,
            @NotNull RibbonTier desired,
            int dwellFrames
    ) {
        // Same tier: the frame counts toward the dwell.
        if (desired == instance.tier()) {
            instance.holdTier();
            return;
        }
        // Moving into or out of CULLED is immediate; only changes between drawn tiers wait for the dwell.
        if (desired == RibbonTier.CULLED || instance.tier() == RibbonTier.CULLED
                || instance.tierDwell() >= dwellFrames) {
            // A real change restarts tierDwell at 0.
            instance.setTier(desired);
        } else {
            instance.holdTier();
        }
    }

    /** Ranks ribbons for who is kept longest as the budget tightens. */
    private static double importance(
            @NotNull RibbonInstance instance,
            double costAtFull,
            long nowMillis
    ) {
        // 1 at spawn and 0 at end of life. Progress 0.6 gives 0.4.
        double freshness = 1.0 - Mth.m_14036_(instance.progress(nowMillis), 0.0F, 1.0F);
        // The square root damps size so big ribbons do not dominate. The +1 keeps zero-cost
        // ribbons above zero, and cost 9999 gives 100.
        double presence = Math.sqrt(costAtFull + 1.0);
        double ownership = instance.isLocalShooter() ? 4.0 : 1.0;
        // A stale ribbon keeps a quarter of its weight, and negative priority clamps to 0.
        // Priority 1, cost 9999 and progress 0.6 give 100 x 0.55 = 55.
        return Math.max(0.0, instance.style().priority()) * presence * (0.25 + 0.75 * freshness) * ownership;
    }

    @NotNull
    private static Report report(
            @NotNull List<RibbonInstance> instances,
            @NotNull ViewState view,
            long nowMillis,
            int culled,
            double pressure,
            @NotNull RibbonTier baseTier
    ) {
        // Counts every instance by held tier, culled ones included.
        int[] tierCounts = new int[RibbonTier.values().length];
        double overdraw = 0.0;
        int quads = 0;
        int drawn = 0;
        for (RibbonInstance instance : instances) {
            RibbonTier tier = instance.tier();
            tierCounts[tier.ordinal()]++;
            if (!tier.isDrawn()) {
                continue;
            }
            drawn++;
            // Summed only over tiers still drawn after culling, at those tiers. It can therefore
            // sit below the FULL demand behind the pressure.
            overdraw += RibbonCost.estimatedPixels(instance, view, tier, nowMillis);
            quads += RibbonCost.quads(instance, tier, nowMillis);
        }
        return new Report(instances.size(), drawn, culled, pressure, baseTier, overdraw, quads, tierCounts);
    }

    /**
     * What one frame cost and where it landed, counted anew each frame.
     */
    public record Report(
            int considered,
            int drawn,
            int culled,
            double pressure,
            @NotNull RibbonTier baseTier,
            double estimatedPixels,
            int quads,
            @NotNull int[] tierCounts
    ) {
        public int countAt(@NotNull RibbonTier tier) {
            return tierCounts[tier.ordinal()];
        }

        @NotNull
        public RibbonTier baseTier() {
            return baseTier;
        }

        @NotNull
        public int[] tierCounts() {
            return tierCounts;
        }
    }

    /**
     * The renderer's spend, in the units a quality tier changes.
     *
     * @param overdrawBudget     allowed screen coverage as a multiple of the viewport; may exceed 1 because translucent layers overdraw
     * @param quadBudget         ceiling on total emitted quads
     * @param dwellFrames        frames a tier must be held before a change between drawn tiers is applied
     * @param minScreenWidthPixels below this on-screen width a ribbon is culled
     * @param hogShare           fraction of the budget one ribbon may take before it is dropped a tier
     */
    public record Budget(
            double overdrawBudget,
            int quadBudget,
            int dwellFrames,
            double minScreenWidthPixels,
            double hogShare
    ) {

        /**
         * 3 viewports of coverage, 20,000 quads, a 6-frame dwell, a 0.75 px minimum width and a
         * 35% hog share.
         */
        public static final Budget DEFAULT = new Budget(3.0, 20_000, 6, 0.75, 0.35);

        public Budget {
            // Clamped so every Budget gives a positive pixel budget, at least one quad, a
            // non-negative dwell and a hog share in [0.01, 1].
            overdrawBudget = Math.max(0.01, overdrawBudget);
            quadBudget = Math.max(1, quadBudget);
            dwellFrames = Math.max(0, dwellFrames);
            minScreenWidthPixels = Math.max(0.0, minScreenWidthPixels);
            hogShare = Mth.m_14008_(hogShare, 0.01, 1.0);
        }
    }

    private record Candidate(@NotNull RibbonInstance instance, double costAtFull, double importance) {
        @NotNull
        public RibbonInstance instance() {
            return instance;
        }
    }
}
