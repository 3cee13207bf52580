package org.bridatro.pointblankevents.client;

import java.util.Arrays;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.register.PBEventGunHeat;
import org.bridatro.pointblankevents.register.PBEventResourcePools;
import org.bridatro.pointblankevents.service.HeatService;

/**
 * Client store and presentation for held resource pools: mutable pools the
 * player can drain, cool down, and refill.
 */
public enum ResourcePoolDisplay {
    ; //Disallow instantiation

    /**
     * Only ever replaced whole; readers copy the reference once so they index a single array.
     */
    private static volatile double[] values = new double[0];

    /**
     * Receives the latest pool snapshot for the local player.
     *
     * @param snapshot client pool values indexed by registered pool slot
     */
    public static void accept(double[] snapshot) {
        // Keeps the caller's array as given, so later writes to it show up here.
        values = snapshot;
    }

    /**
     * Clears cached values so the overlay collapses during context transitions.
     */
    public static void clear() {
        values = new double[0];
    }

    /**
     * Returns the cached value for a particular pool slot.
     *
     * @param slot registered pool slot
     * @return client pool value, or {@code 0.0D} when no value is cached for that slot
     */
    public static double value(int slot) {
        double[] snapshot = values;
        // Negative or out-of-range slots read as zero.
        return slot >= 0 && slot < snapshot.length ? snapshot[slot] : 0.0D;
    }

    /**
     * Renders registered bars at the given screen coordinates and a sideband gun-heat bar below them.
     *
     * @param graphics draw target
     * @param x        left edge of the overlay
     * @param y        top edge of the first pool bar
     */
    public static void render(@NotNull GuiGraphics graphics, int x, int y) {
        render(graphics, x, y, PBEventsClientConfig.PoolBarAnchor.TOP_LEFT);
    }

    /**
     * Renders registered bars at the given screen coordinates and a sideband gun-heat bar after them.
     *
     * @param graphics draw target
     * @param x        left edge of the overlay
     * @param y        first-row origin
     * @param anchor   which way successive bars grow from that origin
     */
    public static void render(@NotNull GuiGraphics graphics, int x, int y,
                              PBEventsClientConfig.@NotNull PoolBarAnchor anchor) {
        // ABOVE_CROSSHAIR stacks rows upward; e.g. row 2 sits at y - 12.
        int direction = anchor == PBEventsClientConfig.PoolBarAnchor.ABOVE_CROSSHAIR ? -1 : 1;
        double[] snapshot = values;
        List<PBEventResourcePools.PoolBar> registered = PBEventResourcePools.clientBars();
        long now = Util.m_137550_();
        // Must run exactly once per frame because it advances lastFrameMillis.
        double delta = frameDelta(now);
        // One extra row holds the heat bar at index registered.size().
        resize(registered.size() + 1);

        for (int i = 0; i < registered.size(); i++) {
            PBEventResourcePools.PoolBar bar = registered.get(i);
            // Pools missing from the snapshot are skipped without touching their row state.
            if (bar.index() >= snapshot.length) {
                continue;
            }

            double value = snapshot[bar.index()];
            // Row state is keyed by list position, not pool index, so reordering pools moves state
            // between rows.
            double alpha = advance(i, bar, value, delta);
            if (alpha <= MIN_ALPHA) {
                continue;
            }

            draw(graphics, bar, x, y + direction * i * ROW_SPACING, shown[i], alpha);
        }

        // The heat row always follows the last pool row, even when pool rows are hidden.
        renderHeat(graphics, x, y + direction * registered.size() * ROW_SPACING, registered.size(), delta);
    }

    /**
     * Draws the held gun's barrel heat into the trailing row.
     *
     * <p>While locked out or inside the grace window the bar is drawn full and pulses.</p>
     */
    private static void renderHeat(@NotNull GuiGraphics graphics, int x, int y, int row, double delta) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        ItemStack gun = player.m_21205_();
        PBEventGunHeat.Profile profile = HeatService.profile(gun);
        if (profile == null) {
            // Without a heat profile the row is marked hidden, so the next heated gun snaps to its
            // value.
            restingSeconds[row] = 1.05D;
            return;
        }

        // Heat is sampled on the level clock, while pulses below use wall milliseconds.
        long now = player.m_9236_().m_46467_();
        double value = HeatService.heat(gun, profile, now);
        double target = profile.fraction(value);
        boolean lock = HeatService.lockedOut(gun, profile, player, now);

        //No grace pulse while already locked out.
        double grace = lock ? 0.0D : HeatService.graceFraction(gun, player, now);
        boolean inGrace = grace > 0.0D;

        boolean atRest = !lock && target <= HEAT_REST_FRACTION;
        // 1.05 is HOLD_SECONDS 0.6 plus FADE_SECONDS 0.45, the rest time at which alpha reaches
        // zero.
        boolean wasHidden = restingSeconds[row] >= 1.05D;
        restingSeconds[row] = atRest ? restingSeconds[row] + delta : 0.0D;

        if (wasHidden && !atRest) {
            shown[row] = target;
        } else {
            // Exponential easing; at 60 fps delta is about 0.0167, closing about 15% of the gap
            // each frame.
            shown[row] += (target - shown[row]) * (1.0D - Math.exp(-delta / SMOOTHING_SECONDS));
        }

        double alpha = 1.0D;
        if (atRest) {
            double idle = restingSeconds[row] - HOLD_SECONDS;
            // E.g. resting 0.825 s gives idle 0.225 and alpha 0.5.
            alpha = idle <= 0.0D ? 1.0D : Math.max(0.0D, 1.0D - idle / FADE_SECONDS);
        }

        if (alpha <= MIN_ALPHA) {
            return;
        }

        int rgb = lock ? LOCKED_COLOR : inGrace ? GRACE_COLOR : profile.color();
        if (lock) {
            long wallMillis = Util.m_137550_();
            // The pulse swings from 0 to 1 every 500 ms, scaling alpha between 0.45 and 1.
            double pulse = 0.5D + 0.5D * Math.sin(wallMillis / LOCKED_PULSE_PERIOD_MS * Math.PI * 2.0D);
            alpha *= LOCKED_PULSE_FLOOR + (1.0D - LOCKED_PULSE_FLOOR) * pulse;
        } else if (inGrace) {
            // The pulse floor shrinks as grace grows; at grace 0.5 alpha swings between 0.225 and
            // 1.
            alpha *= LOCKED_PULSE_FLOOR * (1.0D - grace)
                    + (1.0D - LOCKED_PULSE_FLOOR * (1.0D - grace))
                    * (0.5D + 0.5D * Math.sin(Util.m_137550_() / GRACE_PULSE_PERIOD_MS * Math.PI * 2.0D));
        }

        int track = argb(0, TRACK_ALPHA * alpha);
        int fill = argb(rgb, FILL_ALPHA * alpha);
        graphics.m_280509_(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, track);

        // Lockout and grace draw the bar full regardless of actual heat.
        double drawn = lock || inGrace ? 1.0D : Math.max(0.0D, Math.min(1.0D, shown[row]));
        graphics.m_280509_(x, y, x + (int) Math.round(BAR_WIDTH * drawn), y + BAR_HEIGHT, fill);
    }

    /**
     * Advances one pool bar's smoothed level and idle fade, returning the row alpha.
     *
     * @param row   stable per-pool row index
     * @param bar   pool presentation metadata
     * @param value raw client value from the latest snapshot
     * @param delta seconds elapsed since the previous frame
     * @return row opacity in {@code [0, 1]}; rows fade out once idle for the hold window
     */
    private static double advance(int row, PBEventResourcePools.@NotNull PoolBar bar,
                                  double value, double delta) {
        double target = bar.fraction(value);
        boolean atRest = bar.isAtRest(value);
        //A row coming back from hidden snaps to its true value instead of easing from stale residue.
        boolean wasHidden = restingSeconds[row] >= 1.05D;
        restingSeconds[row] = atRest ? restingSeconds[row] + delta : 0.0D;
        if (wasHidden && !atRest) {
            shown[row] = target;
        } else if (bar.isSegmented()) {
            shown[row] = target;
        } else {
            shown[row] += (target - shown[row]) * (1.0D - Math.exp(-delta / SMOOTHING_SECONDS));
        }

        if (!atRest) {
            return 1.0D;
        }

        double idle = restingSeconds[row] - HOLD_SECONDS;
        return idle <= 0.0D ? 1.0D : Math.max(0.0D, 1.0D - idle / FADE_SECONDS);
    }

    /**
     * Draws one row at the level shown on screen, in the pool's own form.
     *
     * @param bar      pool presentation metadata
     * @param x        row left edge
     * @param y        row top edge
     * @param fraction smoothed on-screen fill
     * @param alpha    row opacity
     */
    private static void draw(@NotNull GuiGraphics graphics, PBEventResourcePools.@NotNull PoolBar bar,
                             int x, int y, double fraction, double alpha) {
        int track = argb(0, TRACK_ALPHA * alpha);
        int fill = argb(bar.color(), FILL_ALPHA * alpha);

        if (!bar.isSegmented()) {
            graphics.m_280509_(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, track);
            graphics.m_280509_(x, y, x + (int) Math.round(BAR_WIDTH * fraction), y + BAR_HEIGHT, fill);
            return;
        }

        int segments = bar.segments();
        // E.g. 4 segments: (46 - 3) / 4 = 10 px cells; from 24 segments cells stay 1 px and the
        // row is wider than BAR_WIDTH.
        int cell = Math.max(1, (BAR_WIDTH - SEGMENT_GAP * (segments - 1)) / segments);
        // Rounds to the nearest pip; e.g. 0.5 of 5 segments lights 3.
        int lit = (int) Math.round(fraction * segments);
        for (int i = 0; i < segments; i++) {
            int left = x + i * (cell + SEGMENT_GAP);
            graphics.m_280509_(left, y, left + cell, y + BAR_HEIGHT, i < lit ? fill : track);
        }
    }

    /**
     * Packs a color with an alpha value for fill rectangles.
     *
     * @param rgb   opaque color without alpha
     * @param alpha row opacity already scaled to the 0..255 channel
     * @return ARGB int with alpha clamped to the valid channel range
     */
    private static int argb(int rgb, double alpha) {
        // Expects alpha already on the 0..255 scale, as TRACK_ALPHA or FILL_ALPHA times row
        // opacity.
        int a = Math.max(0, Math.min(255, (int) Math.round(alpha)));
        // Masking drops any alpha bits in the color so only the computed alpha applies.
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * @param now current render clock reading
     * @return clamped seconds since the previous frame; {@code 0.0D} on the first frame
     */
    private static double frameDelta(long now) {
        long previous = lastFrameMillis;
        lastFrameMillis = now;
        // Caps a frame at 0.25 s so a stall cannot skip a fade; a backwards clock gives zero.
        return previous == 0L ? 0.0D : Math.max(0.0D, Math.min(0.25D, (now - previous) / 1000.0D));
    }

    /**
     * Resizes the per-row state arrays to match the active pool count.
     *
     * @param size pool rows needed for this frame
     */
    private static void resize(int size) {
        // Shrinking drops trailing rows; surviving rows keep their state by index.
        if (shown.length == size) {
            return;
        }

        double[] nextShown = new double[size];
        double[] nextRest = new double[size];
        // New rows start hidden so their first visible frame snaps instead of easing from zero.
        Arrays.fill(nextRest, 1.05D);
        System.arraycopy(shown, 0, nextShown, 0, Math.min(shown.length, size));
        System.arraycopy(restingSeconds, 0, nextRest, 0, Math.min(restingSeconds.length, size));
        shown = nextShown;
        restingSeconds = nextRest;
    }

    /** Smoothed fill level currently on screen, one entry per rendered row. */
    private static double[] shown = new double[0];
    /** Seconds each row has sat at rest, used to start its fade. */
    private static double[] restingSeconds = new double[0];
    /** Timestamp of the previous rendered frame. */
    private static long lastFrameMillis;

    /** Bar width in GUI pixels before scale. */
    private static final int BAR_WIDTH = 46;
    /** Bar height in GUI pixels before scale. */
    private static final int BAR_HEIGHT = 2;
    /** Vertical distance between stacked bars. */
    private static final int ROW_SPACING = 6;
    /** Gap between the pips of a segmented pool, in pixels. */
    private static final int SEGMENT_GAP = 1;
    /** Unfilled track alpha on the 0..255 scale. */
    private static final int TRACK_ALPHA = 64;
    /** Filled portion alpha on the 0..255 scale. */
    private static final int FILL_ALPHA = 200;
    /** Seconds for the smoothed fill to close most of the gap to the target. */
    private static final double SMOOTHING_SECONDS = 0.1D;
    /** Seconds a row stays fully visible once the pool stops moving. */
    private static final double HOLD_SECONDS = 0.6D;
    /** Seconds for a resting row's alpha to fall from full to gone. */
    private static final double FADE_SECONDS = 0.45D;
    /** Rows at or below this alpha are not drawn. */
    private static final double MIN_ALPHA = 0.02D;
    /** Raw gun-heat fraction at or below which a line counts as resting. */
    private static final double HEAT_REST_FRACTION = 0.01D;
    /** Heat bar color while locked out. */
    private static final int LOCKED_COLOR = 0xFF3B30;
    /** Darkest the heat bar pulses while locked out. */
    private static final double LOCKED_PULSE_FLOOR = 0.45D;
    /** Lockout pulse period in milliseconds. */
    private static final double LOCKED_PULSE_PERIOD_MS = 500.0D;
    /** Heat bar color while inside the grace window (amber, pulsing). */
    private static final int GRACE_COLOR = 0xFFD23B;
    /** Grace pulse period in milliseconds. */
    private static final double GRACE_PULSE_PERIOD_MS = 250.0D;

    private ResourcePoolDisplay() {
        // No-op
    }

    /**
     * Forge bus hook that renders the overlay each frame.
     */
    @Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Overlay {

        private Overlay() {
            // No-op
        }

        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.@NotNull Post event) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Nothing is drawn without a local player.
            if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
                return;
            }

            GuiGraphics graphics = event.getGuiGraphics();
            PBEventsClientConfig.PoolBarAnchor anchor = PBEventsClientConfig.poolBarAnchor();
            int x = left(graphics, anchor) + PBEventsClientConfig.poolBarOffsetX();
            int y = top(graphics, anchor) + PBEventsClientConfig.poolBarOffsetY();
            render(graphics, x, y, anchor);
        }

        /**
         * @param graphics draw target, used for the centered horizontal origin
         * @param anchor   configured overlay anchor
         * @return left edge before the configured offset is applied
         */
        private static int left(@NotNull GuiGraphics graphics,
                                PBEventsClientConfig.@NotNull PoolBarAnchor anchor) {
            // Crosshair anchors center the bar; e.g. width 427 gives (427 - 46) / 2 = 190.
            return anchor == PBEventsClientConfig.PoolBarAnchor.TOP_LEFT
                    ? LEFT_MARGIN : (graphics.m_280182_() - BAR_WIDTH) / 2;
        }

        /**
         * @param graphics draw target, used for the screen height center for crosshair anchors
         * @param anchor   configured overlay anchor
         * @return top edge before the configured offset is applied
         */
        private static int top(@NotNull GuiGraphics graphics,
                               PBEventsClientConfig.@NotNull PoolBarAnchor anchor) {
            return switch (anchor) {
                case TOP_LEFT -> TOP_MARGIN;
                case BELOW_CROSSHAIR -> graphics.m_280206_() / 2 + CROSSHAIR_CLEARANCE;
                // Leaves CROSSHAIR_CLEARANCE between the first bar's bottom edge and the screen
                // center; later rows grow upward.
                case ABOVE_CROSSHAIR -> graphics.m_280206_() / 2 - CROSSHAIR_CLEARANCE - BAR_HEIGHT;
            };
        }

        private static final int LEFT_MARGIN = 8;
        private static final int TOP_MARGIN = 8;
        /** Gap between the crosshair and a crosshair-anchored bar stack. */
        private static final int CROSSHAIR_CLEARANCE = 10;
    }
}
