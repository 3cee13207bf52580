package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/** Shared combat-event rules for Point Blank events, both weapon-scoped and player-scoped. */
public enum PBEventCombatRules {
    ;

    private static final Logger LOGGER;

    public record TimerRange(@Nullable Long min, @Nullable Long max) {
        public boolean matches(final long ticksSince) {
            return ticksSince >= 0
                    && (this.min == null || ticksSince >= this.min)
                    && (this.max == null || ticksSince <= this.max);
        }
    }

    /** One live entity near the player with the small primitive facts nearby-entity conditions need. */
    public record NearbySnapshot(@NotNull EntityType<?> type, boolean hostile, double distanceSqr) {
    }

    /** Primitive facts from a concrete living target; {@code known=false} when no target was available. */
    public record TargetSnapshot(
            boolean known, @Nullable EntityType<?> type, double healthFraction, double armor,
            boolean wearingArmor, boolean onFire, boolean frozen, boolean wet, boolean airborne,
            boolean blocking, boolean aggressive, boolean targetingShooter,
            Set<ResourceLocation> effects, Set<ResourceLocation> effectTags,
            @Nullable UUID id, GeometrySnapshot geometry) {
        private static final TargetSnapshot UNKNOWN = new TargetSnapshot(
                false, null, -1, -1, false, false, false, false, false, false,
                false, false, Set.of(), Set.of(), null, GeometrySnapshot.UNKNOWN);

        /** Constructor for a target with no id and no viewpoint geometry. */
        public TargetSnapshot(
                final boolean known, @Nullable final EntityType<?> type,
                final double healthFraction, final double armor, final boolean wearingArmor,
                final boolean onFire, final boolean frozen, final boolean wet,
                final boolean airborne, final boolean blocking, final boolean aggressive,
                final boolean targetingShooter, @NotNull final Set<ResourceLocation> effects,
                @NotNull final Set<ResourceLocation> effectTags) {
            this(known, type, healthFraction, armor, wearingArmor, onFire, frozen, wet,
                    airborne, blocking, aggressive, targetingShooter, effects, effectTags,
                    null, GeometrySnapshot.UNKNOWN);
        }

        public TargetSnapshot {
            effects = effects.isEmpty() ? Set.of() : Set.copyOf(effects);
            effectTags = effectTags.isEmpty() ? Set.of() : Set.copyOf(effectTags);
        }

        @NotNull
        public static TargetSnapshot unknown() {
            return UNKNOWN;
        }
    }

    /** Viewpoint relation facts between the observer and the target. */
    public record GeometrySnapshot(
            boolean known, double facingAngle, double elevationDelta, double speed) {
        public static final GeometrySnapshot UNKNOWN = new GeometrySnapshot(false, -1, 0, -1);
    }

    /** Four-way time-of-day bucket. {@link #of} maps a day time to its bucket and {@link #parse}
     *  reads a configured name. */
    public enum TimeOfDay {
        DAY, DUSK, NIGHT, DAWN;

        @NotNull
        public static TimeOfDay of(final long dayTime) {
            final long timeOfDay = Math.floorMod(dayTime, 24_000L);
            if (timeOfDay < 12_000L) return DAY;
            if (timeOfDay < 13_000L) return DUSK;
            return timeOfDay < 23_000L ? NIGHT : DAWN;
        }

        @Nullable
        private static TimeOfDay parse(@Nullable final String value) {
            if (value == null || value.isBlank()) return null;
            try {
                return TimeOfDay.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (final IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** Mutually exclusive weather category. */
    public enum Weather {
        CLEAR, RAIN, THUNDER;

        @Nullable
        private static Weather parse(@Nullable final String value) {
            if (value == null || value.isBlank()) return null;
            try {
                return Weather.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (final IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** Primitive world facts captured for condition matching. */
    public record WorldSnapshot(
            boolean known, boolean positional, double y, TimeOfDay timeOfDay,
            @Nullable ResourceLocation dimension, int lightLevel, boolean skyVisible, Weather weather,
            @Nullable ResourceLocation biome, Set<ResourceLocation> biomeTags) {
        public static final WorldSnapshot UNKNOWN = new WorldSnapshot(
                false, false, 0, TimeOfDay.DAY, null, -1, false, Weather.CLEAR, null, Set.of());

        public WorldSnapshot {
            biomeTags = biomeTags.isEmpty() ? Set.of() : Set.copyOf(biomeTags);
        }
    }

    /** Whether an event belongs to the held weapon or to the player. A blank name means WEAPON. */
    public enum EventScope {
        WEAPON, PLAYER;

        @Nullable
        private static EventScope parse(@Nullable final String value) {
            if (value == null || value.isBlank()) return WEAPON;
            try {
                return EventScope.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (final IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** Counts recent events of a signal within a trailing window of ticks. */
    @FunctionalInterface
    public interface EventCounter {
        EventCounter NONE = (signal, scope, withinTicks) -> 0;

        int count(@NotNull TimerSignal signal, @NotNull EventScope scope, int withinTicks);

        /** Returns target-identity metrics for the current target. The default has no retained history. */
        @NotNull
        default TargetWindowMetrics targetMetrics(
                @NotNull final TargetWindowSpec specification, @Nullable final UUID currentTargetId) {
            return TargetWindowMetrics.EMPTY;
        }
    }

    /** A target-window request: which event, in which scope, over how many ticks. */
    public record TargetWindowSpec(TimerSignal event, EventScope scope, int withinTicks) {
    }

    /** Target-distinct facts over the current retained window. */
    public record TargetWindowMetrics(int distinctTargets, int currentTargetCount, int sameTargetStreak) {
        private static final TargetWindowMetrics EMPTY = new TargetWindowMetrics(0, 0, 0);
    }

    /** Event names that may be timer references. Each maps to the JSON name suffix used for its
     *  `minTicksSince&lt;Suffix&gt;` / `maxTicksSince&lt;Suffix&gt;` keys. */
    public enum TimerSignal {
        DRAW("Draw"), SHOT("Shot"), HIT("Hit"), HEADSHOT("Headshot"), KILL("Kill"),
        DAMAGE_RESOLVED("DamageResolved"), PIERCE("Pierce"), WALLBANG("Wallbang"),
        RICOCHET("Ricochet"), MISS("Miss"), RELOAD("Reload"), DAMAGED("Damaged");

        private final String jsonSuffix;

        TimerSignal(@NotNull String jsonSuffix) {
            this.jsonSuffix = jsonSuffix;
        }

        public String jsonSuffix() {
            return this.jsonSuffix;
        }

        /** Whether this event carries a living target of its own. */
        public boolean hasBuiltInTarget() {
            return this == HIT || this == HEADSHOT || this == KILL;
        }

        @Nullable
        private static TimerSignal parse(@Nullable final String value) {
            if (value == null || value.isBlank()) return null;
            try {
                return TimerSignal.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (final IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** Player-state conditions for combat events. A health or ammo bound fails on a negative
     *  (unknown) fraction. */
    public record PlayerConditions(
            @Nullable Double minHealthFraction, @Nullable Double maxHealthFraction,
            boolean includeAbsorption,
            @Nullable Boolean crouching, @Nullable Boolean sprinting,
            @Nullable Boolean airborne, @Nullable Boolean moving,
            @Nullable Long minMovingTicks, @Nullable Long minStationaryTicks, @Nullable Long minAirborneTicks,
            @Nullable Double minAmmoFraction, @Nullable Double maxAmmoFraction,
            @Nullable Boolean fullMagazine, @Nullable Boolean emptyMagazine, List<String> fireModes,
            List<String> fireModeTypes,
            @Nullable Long minHeldTicks, @Nullable Long maxHeldTicks,
            @Nullable Long minContinuousFireTicks, @Nullable Long maxContinuousFireTicks,
            @Nullable Integer minNearbyEnemies, @Nullable Integer maxNearbyEnemies,
            @Nullable Double nearbyRadius, ResourceSelection nearbyBuckets,
            @Nullable Long minStowedTicks, @Nullable Long maxStowedTicks,
            Map<TimerSignal, TimerRange> timers) {
        private static final double DEFAULT_NEARBY_RADIUS = 8;
        private static final double MAX_NEARBY_RADIUS = 32;

        private static final PlayerConditions ANY = new PlayerConditions(
                null, null, false, null, null, null, null, null, null, null,
                null, null, null, null, List.of(), List.of(), null, null, null, null, null, null, null,
                ResourceSelection.EMPTY, null, null, Map.of());

        private static final Set<String> FIRE_MODE_TYPES = Set.of("single", "automatic", "burst");

        public PlayerConditions {
            timers = timers.isEmpty() ? Map.of() : Map.copyOf(timers);
            fireModes = fireModes.isEmpty() ? List.of() : List.copyOf(fireModes);
            fireModeTypes = fireModeTypes.isEmpty() ? List.of() : List.copyOf(fireModeTypes);
        }

        @NotNull
        private static PlayerConditions parse(@NotNull JsonObject json) {
            EnumMap<TimerSignal, TimerRange> timers = new EnumMap<>(TimerSignal.class);
            for (final TimerSignal signal : TimerSignal.values()) {
                Long min = nonNegativeLong(Conditions.optionalInt(json, "minTicksSince" + signal.jsonSuffix()));
                Long max = nonNegativeLong(Conditions.optionalInt(json, "maxTicksSince" + signal.jsonSuffix()));
                if (min != null || max != null) timers.put(signal, new TimerRange(min, max));
            }
            PlayerConditions parsed = new PlayerConditions(
                    Conditions.optionalDouble(json, "minHealthFraction"),
                    Conditions.optionalDouble(json, "maxHealthFraction"),
                    booleanOr(json, "includeAbsorption", false),
                    Conditions.optionalBoolean(json, "crouching"),
                    Conditions.optionalBoolean(json, "sprinting"),
                    Conditions.optionalBoolean(json, "airborne"),
                    Conditions.optionalBoolean(json, "moving"),
                    nonNegativeLong(Conditions.optionalInt(json, "minMovingTicks")),
                    nonNegativeLong(Conditions.optionalInt(json, "minStationaryTicks")),
                    nonNegativeLong(Conditions.optionalInt(json, "minAirborneTicks")),
                    Conditions.optionalDouble(json, "minAmmoFraction"),
                    Conditions.optionalDouble(json, "maxAmmoFraction"),
                    Conditions.optionalBoolean(json, "fullMagazine"),
                    Conditions.optionalBoolean(json, "emptyMagazine"),
                    parseFireModeNames(json, "fireMode"),
                    parseFireModeTypes(json),
                    nonNegativeLong(Conditions.optionalInt(json, "minHeldTicks")),
                    nonNegativeLong(Conditions.optionalInt(json, "maxHeldTicks")),
                    nonNegativeLong(Conditions.optionalInt(json, "minContinuousFireTicks")),
                    nonNegativeLong(Conditions.optionalInt(json, "maxContinuousFireTicks")),
                    nonNegativeInt(Conditions.optionalInt(json, "minNearbyEnemies")),
                    nonNegativeInt(Conditions.optionalInt(json, "maxNearbyEnemies")),
                    parseNearbyRadius(json),
                    TargetConditions.parseResourceSelection(json.get("nearbyBuckets"), "nearbyBuckets"),
                    nonNegativeLong(Conditions.optionalInt(json, "minStowedTicks")),
                    nonNegativeLong(Conditions.optionalInt(json, "maxStowedTicks")),
                    timers);
            return parsed.equals(ANY) ? ANY : parsed;
        }

        /** Fire-mode names given as one string or a JSON array of alternatives, trimmed and lower-cased. */
        @NotNull
        private static List<String> parseFireModeNames(@NotNull JsonObject json, @NotNull String key) {
            JsonElement value = json.get(key);
            if (value == null || value.isJsonNull()) return List.of();

            List<String> names = new ArrayList<>();
            if (value.isJsonArray()) {
                for (final JsonElement element : value.getAsJsonArray())
                    addFireModeName(names, element, key);
            } else addFireModeName(names, value, key);
            return names.isEmpty() ? List.of() : List.copyOf(names);
        }

        private static void addFireModeName(
                @NotNull List<String> names, @NotNull JsonElement value, @NotNull String key) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                LOGGER.warn("condition '{}' expects a fire mode name or a list of them, ignoring: {}", key, value);
                return;
            }
            String name = value.getAsString().trim().toLowerCase(Locale.ROOT);
            if (!name.isEmpty()) names.add(name);
        }

        @NotNull
        private static List<String> parseFireModeTypes(@NotNull JsonObject json) {
            List<String> raw = parseFireModeNames(json, "fireModeType");
            if (raw.isEmpty()) return List.of();

            List<String> accepted = new ArrayList<>(raw.size());
            for (final String type : raw) {
                if (FIRE_MODE_TYPES.contains(type)) accepted.add(type);
                else LOGGER.warn("condition 'fireModeType' does not understand '{}', expected one of {}; "
                        + "use 'fireMode' to match a mode's own name", type, FIRE_MODE_TYPES);
            }
            return accepted.isEmpty() ? List.of() : List.copyOf(accepted);
        }

        /** Absent or non-finite values fall back to the default radius; others are clamped to
         *  [1, MAX_NEARBY_RADIUS]. */
        @Nullable
        private static Double parseNearbyRadius(@NotNull JsonObject json) {
            Double radius = Conditions.optionalDouble(json, "nearbyRadius");
            if (radius == null || !Double.isFinite(radius)) return null;
            return Math.max(1, Math.min(MAX_NEARBY_RADIUS, radius));
        }

        /** The radius a snapshot must scan for this condition. Zero means nearby entities are never
         *  looked at. */
        public double demandedNearbyRadius() {
            return this.minNearbyEnemies == null && this.maxNearbyEnemies == null ? 0
                    : this.effectiveNearbyRadius();
        }

        public double effectiveNearbyRadius() {
            return this.nearbyRadius == null ? DEFAULT_NEARBY_RADIUS : this.nearbyRadius;
        }

        public boolean isAny() {
            return this.equals(ANY);
        }

        public boolean matches(@NotNull final PlayerSnapshot snapshot) {
            if (this == ANY) return true;
            if (!snapshot.known) return false;

            final double health = this.includeAbsorption
                    ? snapshot.effectiveHealthFraction : snapshot.healthFraction;
            return (this.minHealthFraction == null && this.maxHealthFraction == null || health >= 0)
                    && (this.minHealthFraction == null || health >= this.minHealthFraction)
                    && (this.maxHealthFraction == null || health <= this.maxHealthFraction)
                    && (this.crouching == null || this.crouching == snapshot.crouching)
                    && (this.sprinting == null || this.sprinting == snapshot.sprinting)
                    && (this.airborne == null || this.airborne == snapshot.airborne)
                    && (this.moving == null || this.moving == snapshot.moving)
                    && (this.minMovingTicks == null || snapshot.movingTicks >= this.minMovingTicks)
                    && (this.minStationaryTicks == null
                            || snapshot.stationaryTicks >= this.minStationaryTicks)
                    && (this.minAirborneTicks == null
                            || snapshot.airborneTicks >= this.minAirborneTicks)
                    && (this.minAmmoFraction == null && this.maxAmmoFraction == null
                            && this.fullMagazine == null && this.emptyMagazine == null
                            || snapshot.ammoFraction >= 0)
                    && (this.minAmmoFraction == null || snapshot.ammoFraction >= this.minAmmoFraction)
                    && (this.maxAmmoFraction == null || snapshot.ammoFraction <= this.maxAmmoFraction)
                    && (this.fullMagazine == null || this.fullMagazine == snapshot.fullMagazine)
                    && (this.emptyMagazine == null || this.emptyMagazine == snapshot.emptyMagazine)
                    && matchesName(this.fireModes, snapshot.fireMode)
                    && matchesName(this.fireModeTypes, snapshot.fireModeType)
                    && (this.minHeldTicks == null || snapshot.heldTicks >= this.minHeldTicks)
                    && (this.maxHeldTicks == null || snapshot.heldTicks <= this.maxHeldTicks)
                    && (this.minContinuousFireTicks == null
                            || snapshot.continuousFireTicks >= this.minContinuousFireTicks)
                    && (this.maxContinuousFireTicks == null
                            || snapshot.continuousFireTicks <= this.maxContinuousFireTicks)
                    && (this.minStowedTicks == null
                            || snapshot.stowedTicks >= this.minStowedTicks)
                    && (this.maxStowedTicks == null
                            || snapshot.stowedTicks <= this.maxStowedTicks)
                    && this.matchesNearby(snapshot)
                    && this.matchesTimers(snapshot);
        }

        /** Non-empty alternatives need one exact member; an empty group is deliberately inactive. */
        private static boolean matchesName(@NotNull List<String> accepted, @Nullable String actual) {
            return accepted.isEmpty() || actual != null && accepted.contains(actual);
        }

        /** Counts in-range entities that pass the filter, stopping early once the bound is decided. */
        private boolean matchesNearby(@NotNull PlayerSnapshot snapshot) {
            if (this.minNearbyEnemies == null && this.maxNearbyEnemies == null) return true;
            double radius = this.effectiveNearbyRadius();
            double radiusSqr = radius * radius;

            int counted = 0;
            for (final NearbySnapshot nearby : snapshot.nearby) {
                if (nearby.distanceSqr() > radiusSqr || !this.matchesNearbyFilter(nearby)) continue;
                ++counted;
                if (this.maxNearbyEnemies != null) {
                    if (counted > this.maxNearbyEnemies) return false;
                } else if (counted >= this.minNearbyEnemies) return true;
            }
            return (this.minNearbyEnemies == null || counted >= this.minNearbyEnemies)
                    && (this.maxNearbyEnemies == null || counted <= this.maxNearbyEnemies);
        }

        /** Without buckets only hostile entities count. */
        private boolean matchesNearbyFilter(@NotNull NearbySnapshot nearby) {
            return this.nearbyBuckets.isEmpty()
                    ? nearby.hostile()
                    : TargetConditions.matchesBuckets(nearby.type(), this.nearbyBuckets);
        }

        private boolean matchesTimers(@NotNull final PlayerSnapshot snapshot) {
            for (final Map.Entry<TimerSignal, TimerRange> timer : this.timers.entrySet()) {
                if (!timer.getValue().matches(snapshot.ticksSince(timer.getKey()))) return false;
            }
            return true;
        }

        @Nullable
        private static Integer nonNegativeInt(@Nullable final Integer value) {
            return value == null ? null : Math.max(0, value);
        }

        @Nullable
        private static Long nonNegativeLong(@Nullable final Integer value) {
            return value == null ? null : (long) Math.max(0, value);
        }
    }

    public record ReferenceSelection(
            List<RegistryReference> allOf, List<RegistryReference> anyOf, List<RegistryReference> noneOf) {
        private static final ReferenceSelection EMPTY = new ReferenceSelection(List.of(), List.of(), List.of());
        public ReferenceSelection {
            allOf = List.copyOf(allOf);
            anyOf = List.copyOf(anyOf);
            noneOf = List.copyOf(noneOf);
        }
        public boolean isEmpty() { return this.allOf.isEmpty() && this.anyOf.isEmpty() && this.noneOf.isEmpty(); }
    }

    public record RegistryReference(boolean tag, ResourceLocation id) { }

    public record ResourceSelection(
            List<ResourceLocation> allOf, List<ResourceLocation> anyOf, List<ResourceLocation> noneOf) {
        private static final ResourceSelection EMPTY = new ResourceSelection(List.of(), List.of(), List.of());

        public ResourceSelection {
            allOf = List.copyOf(allOf);
            anyOf = List.copyOf(anyOf);
            noneOf = List.copyOf(noneOf);
        }

        public boolean isEmpty() {
            return allOf.isEmpty() && anyOf.isEmpty() && noneOf.isEmpty();
        }
    }
}
