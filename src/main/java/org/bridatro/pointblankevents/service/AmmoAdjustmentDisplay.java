package org.bridatro.pointblankevents.service;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caption for the last ammo adjustment. {@link #show} starts it with fresh numbers;
 * {@link #text()} / {@link #alpha()} read it, and the line fades out after a short hold.
 */
public enum AmmoAdjustmentDisplay {
    /**
     * Enum with no constants, used only as a holder for static caption state.
     */
    ;

    /** What kind of caption to show. */
    public enum Kind {
        /** Rounds restored. */
        RESTORED,
        /** Remaining out of total. */
        HELD,
        /** Bonus rounds. */
        BONUS;

        /** Reverse of {@link #ordinal()}; out-of-range values fall back to {@link #RESTORED}. */
        @NotNull
        public static Kind byOrdinal(int i) {
            Kind[] all = values();
            // Any index outside the constants, including negatives, falls back to RESTORED instead
            // of throwing.
            return i >= 0 && i < all.length ? all[i] : RESTORED;
        }
    }

    private static final long HOLD_MILLIS = 700L;  // fully opaque, then fade
    private static final long FADE_MILLIS = 500L;

    private static volatile Kind kind = Kind.RESTORED;
    private static volatile int amount;
    private static volatile int remaining;
    private static volatile int total;
    private static volatile long shownAtMillis;

    /** Start (or restart) the caption timer with fresh numbers. */
    public static void show(@NotNull Kind newKind, int newAmount, int newRemaining, int newTotal) {
        kind = newKind;
        amount = newAmount;
        remaining = newRemaining;
        total = newTotal;
        // shownAtMillis is written last. A value of 0 means hidden, which is what clear() sets.
        shownAtMillis = System.currentTimeMillis();
    }

    /** Drop any active caption. */
    public static void clear() { shownAtMillis = 0L; }

    /** Current alpha 0..1 — opaque for the hold window, then linear-faded to 0. */
    public static float alpha() {
        if (shownAtMillis == 0L) return 0f;
        long elapsed = System.currentTimeMillis() - shownAtMillis;
        // A negative elapsed time, from the clock moving back, hides the caption. It also hides
        // once hold plus fade (1200 ms) has passed.
        if (elapsed < 0L || elapsed >= HOLD_MILLIS + FADE_MILLIS) return 0f;
        if (elapsed <= HOLD_MILLIS) return 1f;
        // Linear fade: at 950 ms elapsed, alpha is 1 - 250/500 = 0.5.
        return 1f - (elapsed - HOLD_MILLIS) / (float) FADE_MILLIS;
    }

    /** The caption to draw this frame, or {@code null} when hidden. */
    @Nullable
    public static Component text() {
        // Returns null whenever alpha is 0, so callers need no separate visibility check.
        if (alpha() <= 0f) return null;
        return switch (kind) {
            case RESTORED -> Component.m_237110_("label.pointblankevents.ammo.restored", new Object[]{amount})
                    .m_130940_(ChatFormatting.GREEN);
            case HELD -> Component.m_237110_("label.pointblankevents.ammo.held", new Object[]{remaining, total})
                    .m_130940_(ChatFormatting.AQUA);
            case BONUS -> Component.m_237110_("label.pointblankevents.ammo.bonus", new Object[]{amount})
                    .m_130940_(ChatFormatting.YELLOW);
        };
    }
}
