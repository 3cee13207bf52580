package org.bridatro.pointblankevents.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsConfig;

/**
 * Datapack-backed registry for procedural hit-region profiles.
 *
 * <p>Resolution is a two-layer lookup: winning profile data first, then a mod-global fallback
 * multiplier for unspecified regions. Exact-region effects do not fall back to any global
 * configuration.</p>
 */
public final class HitRegionRegistry {
    /**
     * One normalized datapack source.
     *
     * <p>An {@code all=true} override applies to every entity type. Otherwise an override applies
     * through its explicit {@code entities} or its tag buckets: every tag in
     * {@code allOfBuckets}, at least one tag in a non-empty {@code anyOfBuckets}, and no tag in
     * {@code noneOfBuckets}. Explicit entities outrank bucket matches, which outrank
     * {@code all=true} overrides; within each kind, later sources win.</p>
     */
    public record DatapackOverride(
        ResourceLocation source,
        boolean all,
        Set<EntityType<?>> entities,
        Set<TagKey<EntityType<?>>> allOfBuckets,
        Set<TagKey<EntityType<?>>> anyOfBuckets,
        Set<TagKey<EntityType<?>>> noneOfBuckets,
        HitRegionProfile profile
    ) {
        /**
         * A null set or a null element throws, and duplicates collapse. Entities and buckets are
         * kept even when all is true, but the lookups below ignore them for such overrides.
         */
        public DatapackOverride {
            source = Objects.requireNonNull(source, "source");
            entities = Set.copyOf(Objects.requireNonNull(entities, "entities"));
            allOfBuckets = Set.copyOf(Objects.requireNonNull(allOfBuckets, "allOfBuckets"));
            anyOfBuckets = Set.copyOf(Objects.requireNonNull(anyOfBuckets, "anyOfBuckets"));
            noneOfBuckets = Set.copyOf(Objects.requireNonNull(noneOfBuckets, "noneOfBuckets"));
            profile = Objects.requireNonNull(profile, "profile");
        }

        /** Convenience constructor for a specific override matching any of the given tags. */
        public DatapackOverride(
            final @NotNull ResourceLocation source,
            final @NotNull Set<EntityType<?>> entities,
            final @NotNull Set<TagKey<EntityType<?>>> tags,
            final @NotNull HitRegionProfile profile
        ) {
            // The given tags become any-of buckets, so the override matches a type carrying at
            // least one of them.
            this(source, false, entities, Set.of(), tags, Set.of(), profile);
        }

        private boolean matchesBuckets(final @NotNull EntityType<?> entityType) {
            // Without this check, an override with no buckets would match every type, because all
            // three rules below would hold vacuously.
            if (this.allOfBuckets.isEmpty() && this.anyOfBuckets.isEmpty()
                && this.noneOfBuckets.isEmpty()) {
                return false;
            }
            for (final TagKey<EntityType<?>> bucket : this.allOfBuckets) {
                if (!entityType.m_204039_(bucket)) return false;
            }
            // An empty any-of set places no constraint.
            if (!this.anyOfBuckets.isEmpty()) {
                boolean anyMatched = false;
                for (final TagKey<EntityType<?>> bucket : this.anyOfBuckets) {
                    if (entityType.m_204039_(bucket)) {
                        anyMatched = true;
                        break;
                    }
                }
                if (!anyMatched) return false;
            }
            for (final TagKey<EntityType<?>> bucket : this.noneOfBuckets) {
                if (entityType.m_204039_(bucket)) return false;
            }
            return true;
        }
    }

    private HitRegionRegistry() {}

    /** Per-type leg mapping resolved independently from exact damage overrides. */
    static final class LegMapping {
        /**
         * Shared instance; a no-legs mapping carries no meaningful boundary.
         */
        private static final LegMapping NO_LEGS = new LegMapping(false, 0.0D);
        private final boolean hasLegs;
        private final double boundaryPercent;

        private LegMapping(boolean hasLegs, double boundaryPercent) {
            this.hasLegs = hasLegs;
            this.boundaryPercent = boundaryPercent;
        }

        /** Legs with this boundary percentage. */
        static LegMapping withLegs(double boundaryPercent) { return new LegMapping(true, boundaryPercent); }

        /** No legs. */
        static LegMapping noLegs() { return NO_LEGS; }

        boolean hasLegs() { return hasLegs; }
        double boundaryPercent() { return boundaryPercent; }
    }

    /**
     * Overrides and the memo built from them travel together, so one volatile read gives a reader
     * a consistent pair.
     */
    private record ResolutionState(
        List<DatapackOverride> overrides,
        Map<EntityType<?>, List<DatapackOverride>> memo
    ) {}

    private static volatile @NotNull ResolutionState state =
        new ResolutionState(List.of(), new ConcurrentHashMap<>());

    /** Replaces all datapack overrides in load order, one source per record. */
    public static void replaceDatapackOverrides(
        final @NotNull List<DatapackOverride> replacements
    ) {
        // A fresh memo ensures that no order computed from the previous overrides is ever served.
        state = new ResolutionState(
            List.copyOf(Objects.requireNonNull(replacements, "replacements")),
            new ConcurrentHashMap<>()
        );
    }

    /** Clears compiled entity resolution while keeping datapack overrides. */
    public static void invalidateResolutionCache() {
        final ResolutionState current = state;
        // Memo entries reflect bucket matching at the time they were computed. A new memo forces
        // recomputation against the same overrides.
        state = new ResolutionState(current.overrides(), new ConcurrentHashMap<>());
    }

    /** Returns datapack overrides in load order. */
    public static @NotNull List<DatapackOverride> datapackOverrides() { return state.overrides(); }

    /** Whether any datapack source has an {@code all=true} or specific override for the type. */
    public static boolean hasOverride(final @NotNull EntityType<?> entityType) {
        return getOverride(entityType).isPresent();
    }

    /** Resolves the winning datapack profile for this entity type without synchronising readers. */
    public static @NotNull Optional<HitRegionProfile> getOverride(
        final @NotNull EntityType<?> entityType
    ) {
        Objects.requireNonNull(entityType, "entityType");
        final List<DatapackOverride> resolution = resolutionOrder(entityType);
        return resolution.isEmpty()
            ? Optional.empty()
            : Optional.of(resolution.get(0).profile());
    }

    /** Resolves one region's damage multiplier through datapack and mod-global fallbacks. */
    public static double damageMultiplier(
        final @NotNull EntityType<?> entityType,
        final @NotNull HitRegion region
    ) {
        Objects.requireNonNull(entityType, "entityType");
        Objects.requireNonNull(region, "region");
        // Walks the exact, bucket and all=true layers in that order; the first layer that sets the
        // region wins. Example: if exact sets HEAD to 2.0 and all=true sets TORSO to 0.5, TORSO
        // resolves to 0.5 and LEGS to the mod config.
        for (final DatapackOverride override : resolutionOrder(entityType)) {
            final OptionalDouble configured =
                override.profile().damageMultiplier(region);
            if (configured.isPresent()) return configured.getAsDouble();
        }
        // There is no default branch, so adding a HitRegion constant fails compilation until it
        // gets a fallback here.
        return switch (region) {
            case HEAD -> PBEventsConfig.headDamageMultiplier();
            case TORSO -> PBEventsConfig.torsoDamageMultiplier();
            case LEGS -> PBEventsConfig.legDamageMultiplier();
            case UNKNOWN -> PBEventsConfig.unknownDamageMultiplier();
        };
    }

    /**
     * Resolves exact-region effects without using global fallback. {@link List#of()} is a stable
     * immutable sentinel meaning no effects. Callers must not mutate or compare by reference.
     */
    public static @NotNull List<HitRegionEffect> effects(
        final @NotNull EntityType<?> entityType,
        final @NotNull HitRegion region
    ) {
        Objects.requireNonNull(entityType, "entityType");
        Objects.requireNonNull(region, "region");
        for (final DatapackOverride override : resolutionOrder(entityType)) {
            final Optional<List<HitRegionEffect>> configured =
                override.profile().effects(region);
            // An explicitly empty list from a higher layer ends the walk, which clears effects set
            // by a lower layer.
            if (configured.isPresent()) return configured.orElseThrow();
        }
        return List.of();
    }

    /**
     * Resolves leg geometry from the first layer that does not inherit it, falling back to legs at
     * the configured default boundary.
     */
    static LegMapping resolve(final @NotNull EntityType<?> entityType) {
        for (final DatapackOverride override : resolutionOrder(entityType)) {
            final HitRegionProfile.LegGeometry legGeometry = override.profile().legGeometry();
            // The first layer with LEGS or NO_LEGS decides; its boundary is used even if a lower
            // layer sets another one.
            if (legGeometry != HitRegionProfile.LegGeometry.DEFAULT) {
                return mapping(override.profile());
            }
        }
        // Read on every call rather than memoised, so a changed config default applies without
        // invalidating the cache.
        return LegMapping.withLegs(PBEventsConfig.defaultLegBoundaryPercent());
    }

    private static @NotNull LegMapping mapping(final @NotNull HitRegionProfile profile) {
        // Only LEGS reaches the second branch here, so the boundary is always present.
        return profile.legGeometry() == HitRegionProfile.LegGeometry.NO_LEGS
            ? LegMapping.noLegs()
            : LegMapping.withLegs(profile.legBoundaryPercent().orElseThrow());
    }

    private static @NotNull List<DatapackOverride> resolutionOrder(
        final @NotNull EntityType<?> entityType
    ) {
        final ResolutionState current = state;
        // With no overrides, the memo is neither read nor filled.
        if (current.overrides().isEmpty()) return List.of();
        List<DatapackOverride> order = current.memo().get(entityType);
        // Not atomic. Concurrent misses may both compute and store, but both work from the same
        // captured override list.
        if (order == null) {
            order = computeResolutionOrder(current.overrides(), entityType);
            // Stores into the captured state's memo, so an entry computed while overrides are
            // being replaced lands in the discarded memo, not the new one.
            current.memo().put(entityType, order);
        }
        return order;
    }

    /**
     * Returns exact, specific-bucket, and default datapack layers in resolution order. Absent
     * layers are omitted; callers use an empty list as the shared sentinel for no datapack layer.
     */
    private static @NotNull List<DatapackOverride> computeResolutionOrder(
        final @NotNull List<DatapackOverride> current,
        final @NotNull EntityType<?> entityType
    ) {
        // At most one source per kind takes part. An earlier matching source of the same kind is
        // dropped rather than merged, so regions it sets are never consulted.
        final List<DatapackOverride> result = new ArrayList<>(3);
        final DatapackOverride exact =
            exactOverride(current, entityType);
        if (exact != null) result.add(exact);
        final DatapackOverride bucket =
            bucketOverride(current, entityType);
        // One source can match both by entity and by bucket; the identity check keeps it from
        // appearing twice.
        if (bucket != null && bucket != exact) result.add(bucket);
        final DatapackOverride fallback = defaultOverride(current);
        if (fallback != null && fallback != exact && fallback != bucket) result.add(fallback);
        // Immutable, because the list is cached and shared between threads.
        return List.copyOf(result);
    }

    private static @Nullable DatapackOverride exactOverride(
        final @NotNull List<DatapackOverride> current,
        final @NotNull EntityType<?> entityType
    ) {
        // Scanning from the end makes the last loaded source win. Example: if sources A then B
        // both list a type, B is chosen.
        for (int i = current.size() - 1; i >= 0; i--) {
            final DatapackOverride o = current.get(i);
            // all=true sources are skipped here even when they list entities.
            if (!o.all() && o.entities().contains(entityType)) return o;
        }
        return null;
    }

    private static @Nullable DatapackOverride bucketOverride(
        final @NotNull List<DatapackOverride> current,
        final @NotNull EntityType<?> entityType
    ) {
        for (int i = current.size() - 1; i >= 0; i--) {
            final DatapackOverride o = current.get(i);
            if (!o.all() && o.matchesBuckets(entityType)) return o;
        }
        return null;
    }

    private static @Nullable DatapackOverride defaultOverride(
        final @NotNull List<DatapackOverride> current
    ) {
        for (int i = current.size() - 1; i >= 0; i--) {
            // Only the latest all=true source becomes the default layer.
            if (current.get(i).all()) return current.get(i);
        }
        return null;
    }
}
