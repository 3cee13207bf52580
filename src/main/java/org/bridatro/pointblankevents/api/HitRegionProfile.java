package org.bridatro.pointblankevents.api;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import org.jetbrains.annotations.NotNull;

/**
 * Hit-region configuration for one or more living entity types.
 *
 * <p>A profile can describe leg geometry, exact per-region damage multipliers, and exact-region
 * effects. Anything left unspecified is reported as empty so that the resolver can inherit it
 * from a lower layer.</p>
 */
public final class HitRegionProfile {
    /** Leg-geometry mode of a profile; {@code DEFAULT} inherits it from a lower layer. */
    public enum LegGeometry { DEFAULT, LEGS, NO_LEGS }

    private final LegGeometry legGeometry;
    private final double legBoundaryPercent;
    private final Map<HitRegion, Double> damageMultipliers;
    private final Map<HitRegion, List<HitRegionEffect>> effects;

    private HitRegionProfile(final Builder builder) {
        this.legGeometry = builder.legGeometry;
        this.legBoundaryPercent = builder.legBoundaryPercent;
        // Copies the builder's multipliers so later builder calls cannot change a built profile;
        // one builder can build several independent profiles.
        this.damageMultipliers = Collections.unmodifiableMap(new EnumMap<>(builder.damageMultipliers));
        final EnumMap<HitRegion, List<HitRegionEffect>> copiedEffects = new EnumMap<>(HitRegion.class);
        // Each region's effect list is copied into an immutable list, so configured order is kept
        // and nothing can be changed through the profile.
        builder.effects.forEach((region, configured) -> copiedEffects.put(region, List.copyOf(configured)));
        this.effects = Collections.unmodifiableMap(copiedEffects);
    }

    /** Creates an empty builder whose leg geometry initially inherits. */
    public static @NotNull Builder builder() { return new Builder(); }

    /** Leg-geometry mode configured by this profile. */
    public @NotNull LegGeometry legGeometry() { return legGeometry; }

    /** Leg boundary percentage from 0 to 100, present only when legs are enabled. */
    public @NotNull OptionalDouble legBoundaryPercent() {
        // The stored percentage stays 0 for DEFAULT and NO_LEGS, so only LEGS reports it; the
        // registry relies on it being present whenever geometry is LEGS.
        return legGeometry == LegGeometry.LEGS
            ? OptionalDouble.of(legBoundaryPercent)
            : OptionalDouble.empty();
    }

    /** Exact multiplier configured for {@code region}, or empty when it is inherited. */
    public @NotNull OptionalDouble damageMultiplier(final @NotNull HitRegion region) {
        final Double multiplier = this.damageMultipliers.get(Objects.requireNonNull(region, "region"));
        return multiplier == null ? OptionalDouble.empty() : OptionalDouble.of(multiplier);
    }

    /** Effects configured for {@code region}, or empty when they are inherited. */
    public @NotNull Optional<List<HitRegionEffect>> effects(final @NotNull HitRegion region) {
        final List<HitRegionEffect> configured = this.effects.get(Objects.requireNonNull(region, "region"));
        return configured == null ? Optional.empty() : Optional.of(configured);
    }

    /**
     * Mutable and not synchronised. Each setter replaces any earlier value for the same key, so
     * the last call wins.
     */
    public static final class Builder {
        private LegGeometry legGeometry = LegGeometry.DEFAULT;
        private double legBoundaryPercent;
        private final EnumMap<HitRegion, Double> damageMultipliers = new EnumMap<>(HitRegion.class);
        private final EnumMap<HitRegion, List<HitRegionEffect>> effects =
            new EnumMap<>(HitRegion.class);

        private Builder() {}

        /** Enables legs and sets the leg boundary percentage from 0 to 100. */
        public @NotNull Builder legs(final double boundaryPercent) {
            validatePercent(boundaryPercent);
            this.legGeometry = LegGeometry.LEGS;
            this.legBoundaryPercent = boundaryPercent;
            return this;
        }

        /** Disables legs. */
        public @NotNull Builder noLegs() {
            this.legGeometry = LegGeometry.NO_LEGS;
            // Resetting the percentage keeps an earlier legs() value from lingering in a profile
            // without legs.
            this.legBoundaryPercent = 0.0D;
            return this;
        }

        /** Resets leg geometry so that it is inherited. */
        public @NotNull Builder inheritLegGeometry() {
            this.legGeometry = LegGeometry.DEFAULT;
            this.legBoundaryPercent = 0.0D;
            return this;
        }

        /** Sets an exact multiplier. Zero blocks all damage to the region. */
        public @NotNull Builder damageMultiplier(final @NotNull HitRegion region,
                                                 final double multiplier) {
            validateMultiplier(multiplier);
            this.damageMultipliers.put(Objects.requireNonNull(region, "region"), multiplier);
            return this;
        }

        /** Sets an exact bonus percentage. {@code 200.0} means tripled damage; {@code -100.0}
         * gives zero damage. */
        public @NotNull Builder damageBonusPercent(final @NotNull HitRegion region,
                                                   final double bonusPercent) {
            if (!Double.isFinite(bonusPercent) || bonusPercent < -100.0D) {
                throw new IllegalArgumentException(
                    "Hit-region damage bonus percent must be finite and at least -100: "
                        + bonusPercent);
            }
            // Example: 50 gives 1.5, 200 gives 3.0 and -100 gives 0.0. The check above guarantees
            // a finite, non-negative result.
            final double multiplier = 1.0D + bonusPercent / 100.0D;
            validateMultiplier(multiplier);
            return damageMultiplier(region, multiplier);
        }

        /** Removes an exact multiplier so this region inherits through the resolver. */
        public @NotNull Builder inheritDamage(final @NotNull HitRegion region) {
            this.damageMultipliers.remove(Objects.requireNonNull(region, "region"));
            return this;
        }

        /** Explicitly replaces the exact-region effects. The list order is preserved. */
        public @NotNull Builder effects(
            final @NotNull HitRegion region,
            final @NotNull List<HitRegionEffect> configured
        ) {
            // An empty list is stored as an explicit entry. It stops inheritance and gives the
            // region no effects, unlike inheritEffects. List.copyOf throws on null elements.
            this.effects.put(
                Objects.requireNonNull(region, "region"),
                List.copyOf(Objects.requireNonNull(configured, "configured"))
            );
            return this;
        }

        /** Removes effects for this region so they are inherited through the resolver. */
        public @NotNull Builder inheritEffects(final @NotNull HitRegion region) {
            this.effects.remove(Objects.requireNonNull(region, "region"));
            return this;
        }

        /** Builds an immutable profile. */
        public @NotNull HitRegionProfile build() {
            return new HitRegionProfile(this);
        }
    }

    private static void validatePercent(final double percent) {
        // NaN and infinities fail isFinite; both 0 and 100 are accepted.
        if (!Double.isFinite(percent) || percent < 0.0D || percent > 100.0D) {
            throw new IllegalArgumentException(
                "Leg boundary percent must be finite and between 0 and 100: " + percent);
        }
    }

    private static void validateMultiplier(final double multiplier) {
        // Zero is allowed and blocks damage; negative, NaN and infinite values are rejected.
        if (!Double.isFinite(multiplier) || multiplier < 0.0D) {
            throw new IllegalArgumentException(
                "Hit-region damage multiplier must be finite and non-negative: " + multiplier);
        }
    }
}
