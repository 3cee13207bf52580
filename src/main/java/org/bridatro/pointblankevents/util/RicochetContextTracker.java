package org.bridatro.pointblankevents.util;

/** Thread-local damage-multiplier override during ricochet hit processing. */
public enum RicochetContextTracker {
    ;

    private static final ThreadLocal<Double> DAMAGE_MULTIPLIER =
            ThreadLocal.withInitial(() -> 1.0);

    /**
     * Replaces the current value rather than stacking it. Call clear() afterwards to restore the
     * 1.0 default for this thread.
     */
    public static void pushDamageMultiplier(double value) {
        DAMAGE_MULTIPLIER.set(value);
    }

    /** Returns 1.0 by default when no ricochet context is active. */
    public static double getDamageMultiplier() {
        return DAMAGE_MULTIPLIER.get();
    }

    public static void clear() {
        DAMAGE_MULTIPLIER.remove();
    }
}
