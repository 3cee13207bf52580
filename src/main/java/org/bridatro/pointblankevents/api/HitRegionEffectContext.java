/*
 * Carries the numbers of one hit, read by hit-region effect conditions and damage scaling. Damage
 * is recorded at three stages, and damage selects one by DamageStage. Health fractions are derived
 * against max health and clamped to 0–1.
 */
package org.bridatro.pointblankevents.api;

import java.util.Locale;

import net.minecraft.world.damagesource.DamageSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evidence used by hit-region effect predicates and damage scaling.
 * Each damage field represents its named pipeline stage. An unknown distance
 * is given as a negative value.
 */
public record HitRegionEffectContext(@Nullable DamageSource source,
                                     double rawDamage, double preMitigationDamage,
                                     double postMitigationDamage, double distance,
                                     boolean critical, double targetHealthBefore,
                                     double targetMaxHealth) {

    public double damage(@NotNull DamageStage stage) {
        return switch (stage) {
            case RAW -> rawDamage;
            case PRE_MITIGATION -> preMitigationDamage;
            case POST_MITIGATION -> postMitigationDamage;
        };
    }

    /**
     * Non-positive max health yields 0 rather than dividing by it. Example: health 15 of max 20
     * gives 0.75.
     */
    public double targetHealthFractionBefore() {
        return targetMaxHealth <= 0.0D
                ? 0.0D : clampFraction(targetHealthBefore / targetMaxHealth);
    }

    /**
     * This always subtracts post-mitigation damage, whatever stage a condition reads. Example:
     * health 15, max 20 and damage 18 give -0.15, clamped to 0.
     */
    public double targetHealthFractionAfter() {
        return targetMaxHealth <= 0.0D ? 0.0D
                : clampFraction((targetHealthBefore - postMitigationDamage) / targetMaxHealth);
    }

    /**
     * Returns a copy with only the post-mitigation damage replaced; negative damage is stored as
     * 0.
     */
    public @NotNull HitRegionEffectContext withPostMitigationDamage(double damage) {
        return new HitRegionEffectContext(source, rawDamage, preMitigationDamage,
                Math.max(0.0D, damage), distance, critical,
                targetHealthBefore, targetMaxHealth);
    }

    private static double clampFraction(double fraction) {
        return Math.max(0.0D, Math.min(1.0D, fraction));
    }

    /** Stage read by a scaled effect predicate. */
    public enum DamageStage {
        RAW, PRE_MITIGATION, POST_MITIGATION;

        /**
         * Matching ignores surrounding whitespace and letter case and accepts aliases; unknown
         * text and null both return null.
         */
        public static @Nullable DamageStage parse(@Nullable String raw) {
            if (raw == null) {
                return null;
            }
            return switch (raw.trim().toUpperCase(Locale.ROOT)) {
                case "RAW" -> RAW;
                case "PRE", "PRE_ARMOR", "PRE_MITIGATION" -> PRE_MITIGATION;
                case "POST", "FINAL", "POST_ARMOR", "POST_MITIGATION" -> POST_MITIGATION;
                default -> null;
            };
        }
    }
}
