package org.bridatro.pointblankevents.service;

import org.jetbrains.annotations.NotNull;

/**
 * Press-hold-release edge detection: a click arms the gesture and a run of held ticks completes a
 * hold once a threshold elapses; releasing before that resolves as a tap. Rearmed by the next
 * click. Pure per-tick state; the caller supplies the click and key-down flags.
 */
public final class HoldGesture {

    /** What a single tick resolved, if anything. */
    public enum Outcome {
        /** Not armed, held below the threshold, or released after a completed hold: ignore. */
        NONE,
        /** The hold crossed the threshold this very tick (fires once per gesture). */
        HOLD_COMPLETED,
        /** Released before the threshold: a quick tap. */
        TAP_RELEASED
    }

    /**
     * Set by a click and cleared on release; while false every tick yields NONE.
     */
    private boolean watching;
    private int heldTicks;
    /**
     * Guards HOLD_COMPLETED so it fires once per gesture, however long the key stays down.
     */
    private boolean fired;

    /**
     * Advances the gesture by one client tick.
     *
     * @param clicked whether the binding was clicked this tick
     * @param down whether the key is currently held
     * @param holdTicks ticks of continuous hold that complete the gesture
     */
    @NotNull
    public Outcome advance(boolean clicked, boolean down, int holdTicks) {
        // A click while already watching doesn't restart the count.
        if (clicked && !watching) {
            watching = true;
            heldTicks = 0;
            fired = false;
        }
        if (!watching) {
            return Outcome.NONE;
        }
        // The arming tick counts as held; with holdTicks 10, the hold completes on the tenth
        // consecutive down tick, and holdTicks of 1 or less completes on the click tick.
        if (down) {
            heldTicks++;
            if (!fired && heldTicks >= holdTicks) {
                fired = true;
                return Outcome.HOLD_COMPLETED;
            }
            return Outcome.NONE;
        }
        // Released: a tap unless the hold already completed.
        boolean tap = !fired;
        // Release always disarms, so only a new click starts the next gesture.
        reset();
        return tap ? Outcome.TAP_RELEASED : Outcome.NONE;
    }

    public boolean isWatching() {
        return watching;
    }

    public void reset() {
        watching = false;
        heldTicks = 0;
        fired = false;
    }
}
