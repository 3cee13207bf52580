/*
 * Data-driven gates checked before a hit-region effect rolls its chance. A set of conditions
 * matches a HitRegionEffectContext only when every part holds: the damage at the chosen pipeline
 * stage falls in range, the damage source passes the type selection, the critical flag agrees, and
 * distance and target health fractions fall in their ranges. NumericRange supplies inclusive,
 * optionally open-ended bounds. DamageTypeSelection combines all-of, any-of and none-of lists of
 * damage types or tags.
 */
package org.bridatro.pointblankevents.api;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Data-driven predicates evaluated before an effect chance roll. */
public record HitRegionEffectConditions(
        HitRegionEffectContext.DamageStage damageStage,
        NumericRange damage,
        DamageTypeSelection damageTypes,
        @Nullable Boolean critical,
        NumericRange distance,
        NumericRange targetHealthFraction,
        NumericRange targetHealthAfterFraction) {

    /**
     * The damage range is unbounded, so the POST_MITIGATION stage named here never affects the
     * result; every other part is unrestricted too, so ANY matches every context that has finite
     * numbers.
     */
    public static final HitRegionEffectConditions ANY = new HitRegionEffectConditions(
            HitRegionEffectContext.DamageStage.POST_MITIGATION,
            NumericRange.ANY, DamageTypeSelection.ANY, null, NumericRange.ANY,
            NumericRange.ANY, NumericRange.ANY);

    public HitRegionEffectConditions {
        Objects.requireNonNull(damageStage, "damageStage");
        Objects.requireNonNull(damage, "damage");
        Objects.requireNonNull(damageTypes, "damageTypes");
        // critical may be null; null matches both critical and normal hits.
        Objects.requireNonNull(distance, "distance");
        Objects.requireNonNull(targetHealthFraction, "targetHealthFraction");
        Objects.requireNonNull(targetHealthAfterFraction, "targetHealthAfterFraction");
    }

    /**
     * Distance uses matchesKnown, so a negative (unknown) distance fails any bounded distance
     * range; the health fractions come already clamped to 0–1. Example: damage range min 5 at
     * POST_MITIGATION with post-mitigation damage 4 fails at once, and the other checks are
     * skipped.
     */
    public boolean matches(@NotNull HitRegionEffectContext context) {
        return damage.matches(context.damage(damageStage))
                && damageTypes.matches(context.source())
                && (critical == null || critical == context.critical())
                && distance.matchesKnown(context.distance())
                && targetHealthFraction.matches(context.targetHealthFractionBefore())
                && targetHealthAfterFraction.matches(context.targetHealthFractionAfter());
    }

    public @Nullable Boolean critical() {
        return critical;
    }


    /** Inclusive finite numeric interval. */
    public record NumericRange(@Nullable Double min, @Nullable Double max) {
        /**
         * Both bounds are null, so this range accepts every value except NaN never fails here
         * either, since no comparison is made.
         */
        public static final NumericRange ANY = new NumericRange(null, null);

        /**
         * A range with min equal to max is allowed and matches exactly that one value.
         */
        public NumericRange {
            if (min != null && !Double.isFinite(min)) {
                throw new IllegalArgumentException("Range minimum must be finite");
            }
            if (max != null && !Double.isFinite(max)) {
                throw new IllegalArgumentException("Range maximum must be finite");
            }
            if (min != null && max != null && min > max) {
                throw new IllegalArgumentException("Range minimum cannot exceed maximum");
            }
        }

        public boolean isAny() {
            return min == null && max == null;
        }

        /**
         * Both bounds are inclusive: with min 2 and max 6, the values 2 and 6 both match. NaN
         * fails any range that has at least one bound, because every comparison with NaN is false.
         */
        public boolean matches(double value) {
            return (min == null || value >= min) && (max == null || value <= max);
        }

        /**
         * Negative values mean unknown; they only match an unrestricted range,
         * so range-limited rules do not apply to an unknown value.
         */
        public boolean matchesKnown(double value) {
            // Zero counts as a known value, so a distance of 0 passes a range such as min 0, max
            // 10.
            return isAny() || (value >= 0.0D && matches(value));
        }
    }

    /**
     * Damage type or damage type tag accepted by structural damage-type
     * predicates.
     */
    public record DamageTypeReference(boolean tag, ResourceLocation id) {
        public DamageTypeReference {
            Objects.requireNonNull(id, "id");
        }

        /**
         * A reference with tag true tests membership in the named damage-type tag; otherwise it
         * tests for that exact damage type key.
         */
        public boolean matches(@NotNull DamageSource source) {
            return tag
                    ? source.m_269533_(TagKey.m_203882_(Registries.f_268580_, id))
                    : source.m_276093_(ResourceKey.m_135785_(Registries.f_268580_, id));
        }
    }

    /**
     * Every allOf entry must match, at least one anyOf entry must match when the list is
     * non-empty, and no noneOf entry may match.
     */
    public record DamageTypeSelection(List<DamageTypeReference> allOf,
                                      List<DamageTypeReference> anyOf,
                                      List<DamageTypeReference> noneOf) {
        public static final DamageTypeSelection ANY =
                new DamageTypeSelection(List.of(), List.of(), List.of());

        /**
         * List.copyOf gives immutable copies, so later changes to the caller's lists cannot change
         * a built selection; a null list or null element throws.
         */
        public DamageTypeSelection {
            allOf = List.copyOf(allOf);
            anyOf = List.copyOf(anyOf);
            noneOf = List.copyOf(noneOf);
        }

        public boolean matches(@Nullable DamageSource source) {
            // An empty selection matches even when there is no damage source.
            if (this == ANY || isEmpty()) {
                return true;
            }
            // Any non-empty selection, even one with only noneOf entries, rejects a context with
            // no damage source.
            if (source == null) {
                return false;
            }
            for (DamageTypeReference reference : allOf) {
                if (!reference.matches(source)) {
                    return false;
                }
            }
            // An empty anyOf list adds no requirement.
            if (!anyOf.isEmpty() && anyOf.stream().noneMatch(ref -> ref.matches(source))) {
                return false;
            }
            return noneOf.stream().noneMatch(ref -> ref.matches(source));
        }

        public boolean isEmpty() {
            return allOf.isEmpty() && anyOf.isEmpty() && noneOf.isEmpty();
        }
    }

}
