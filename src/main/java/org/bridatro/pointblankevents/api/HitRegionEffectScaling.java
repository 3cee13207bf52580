/*
 * Turns damage at a chosen pipeline stage into a whole number of steps and adjusts an effect's
 * base chance, duration and amplifier by per-step amounts, each clamped to its own bounds. steps
 * is computed once per context, and its result is passed to chance, durationTicks and amplifier.
 */
package org.bridatro.pointblankevents.api;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Integer damage-step scaling of an effect's chance, duration and amplifier. */
public record HitRegionEffectScaling(
        HitRegionEffectContext.DamageStage stage,
        double offset,
        double damagePerStep,
        StepMode stepMode,
        int maxSteps,
        double chancePerStep,
        int durationTicksPerStep,
        int amplifierPerStep,
        double minChance,
        double maxChance,
        int minDurationTicks,
        int maxDurationTicks,
        int minAmplifier,
        int maxAmplifier) {

    /**
     * With maxSteps 0, steps is always 0, and the bounds are wide enough that any base value
     * HitRegionEffect accepts passes through unchanged.
     */
    public static final HitRegionEffectScaling NONE = new HitRegionEffectScaling(
            HitRegionEffectContext.DamageStage.POST_MITIGATION, 0.0D, 1.0D,
            StepMode.FLOOR, 0, 0.0D, 0, 0, 0.0D, 1.0D, 1, Integer.MAX_VALUE,
            0, Integer.MAX_VALUE);

    /**
     * The per-step amounts have no sign check, so a negative value lowers the result as damage
     * rises, still within the min and max bounds.
     */
    public HitRegionEffectScaling {
        Objects.requireNonNull(stage, "stage");
        Objects.requireNonNull(stepMode, "stepMode");
        if (!Double.isFinite(offset)) {
            throw new IllegalArgumentException("Damage scaling offset must be finite");
        }
        if (!Double.isFinite(damagePerStep) || damagePerStep <= 0.0D) {
            throw new IllegalArgumentException("damagePerStep must be finite and greater than zero");
        }
        if (maxSteps < 0) {
            throw new IllegalArgumentException("maxSteps cannot be negative");
        }
        if (!Double.isFinite(chancePerStep)
                || !Double.isFinite(minChance)
                || !Double.isFinite(maxChance)
                || minChance < 0.0D
                || maxChance > 1.0D
                || minChance > maxChance) {
            throw new IllegalArgumentException(
                    "Damage scaling chance bounds must satisfy 0 <= min <= max <= 1");
        }
        if (minDurationTicks < 1 || minDurationTicks > maxDurationTicks) {
            throw new IllegalArgumentException("Damage scaling duration bounds are invalid");
        }
        if (minAmplifier < 0 || minAmplifier > maxAmplifier) {
            throw new IllegalArgumentException("Damage scaling amplifier bounds are invalid");
        }
    }

    public int steps(@NotNull HitRegionEffectContext context) {
        if (maxSteps == 0) {
            return 0;
        }
        // Damage below the offset gives 0 steps. NaN damage ends as 0 after the int cast, and
        // infinite damage is capped at maxSteps.
        double fractional = Math.max(0.0D,
                (context.damage(stage) - offset) / damagePerStep);
        // Example: offset 4, 3 damage per step and damage 11 give 2.33, so FLOOR gives 2, ROUND
        // gives 2 and CEIL gives 3; a maxSteps of 2 then caps CEIL to 2.
        double discrete = switch (stepMode) {
            case FLOOR -> Math.floor(fractional);
            case ROUND -> Math.floor(fractional + 0.5D);
            case CEIL -> Math.ceil(fractional);
        };
        return (int) Math.min(maxSteps, Math.max(0.0D, discrete));
    }

    public double chance(double base, int steps) {
        // Example: base 0.2 with 2 steps at 0.15 per step gives 0.5, then clamped to minChance and
        // maxChance.
        return Math.max(minChance, Math.min(maxChance, base + steps * chancePerStep));
    }

    public int durationTicks(int base, int steps) {
        // Long arithmetic keeps a large step product from overflowing int; after clamping to int
        // bounds, the cast back is exact. Example: base 100 with 2 steps at 40 ticks gives 180.
        long value = base + (long) steps * durationTicksPerStep;
        return (int) Math.max(minDurationTicks, Math.min(maxDurationTicks, value));
    }

    public int amplifier(int base, int steps) {
        // Uses the same long-then-clamp pattern as durationTicks, so the result stays within
        // minAmplifier and maxAmplifier.
        long value = base + (long) steps * amplifierPerStep;
        return (int) Math.max(minAmplifier, Math.min(maxAmplifier, value));
    }

    /** Rounding rule for fractional damage steps. */
    public enum StepMode {
        FLOOR, ROUND, CEIL;

        /**
         * Accepts only the exact constant names, ignoring case and surrounding whitespace; null or
         * any other text returns null.
         */
        public static StepMode parse(String raw) {
            if (raw == null) {
                return null;
            }
            try {
                return valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }
}
