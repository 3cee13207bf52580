package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.api.HitRegion;
import org.slf4j.Logger;

public enum PBEventCombatRules {
    ;
    private static final Logger LOGGER;

    /**
     * A bound on one resource pool's value. The pool's index is resolved lazily and
     * re-resolved whenever the pool registry's generation changes.
     */
    public static final class ResourceCondition {
        private final ResourceLocation pool;
        @Nullable
        private final Double min;
        @Nullable
        private final Double max;
        private volatile long resolvedGeneration = -1L;
        private volatile int index = -1;

        private ResourceCondition(@NotNull ResourceLocation pool, @Nullable Double min, @Nullable Double max) {
            this.pool = pool;
            this.min = min;
            this.max = max;
        }

        public ResourceLocation pool() {
            return pool;
        }

        @Nullable
        public Double min() {
            return min;
        }

        @Nullable
        public Double max() {
            return max;
        }

        public int index() {
            long generation = PBEventResourcePools.generation();
            if (resolvedGeneration != generation) {
                index = PBEventResourcePools.indexOf(pool);
                resolvedGeneration = generation;
            }
            return index;
        }

        public boolean matches(double value) {
            return (min == null || value >= min) && (max == null || value <= max);
        }
    }

    /** Bounds and an optional exact value for one variable. */
    public record VariableCondition(VariableRef variable, @Nullable Double min, @Nullable Double max,
            @Nullable Double equals) {
        public boolean matches(double value) {
            return (min == null || value >= min) && (max == null || value <= max)
                    && (equals == null || Double.compare(value, equals) == 0);
        }

        @Nullable
        public Double min() {
            return min;
        }

        @Nullable
        public Double max() {
            return max;
        }

        @Nullable
        public Double equals() {
            return equals;
        }
    }

    public record Conditions(
            @Nullable Boolean aiming,
            @Nullable Boolean stationary,
            long minAimTicks,
            @Nullable Integer minAmmo,
            @Nullable Integer maxAmmo,
            @Nullable Integer minAmmoBeforeShot,
            @Nullable Integer maxAmmoBeforeShot,
            @Nullable Integer minShotIndex,
            @Nullable Integer maxShotIndex,
            @Nullable Boolean firstRound,
            @Nullable Boolean lastRound,
            @Nullable Integer minRepeatIndex,
            @Nullable Integer maxRepeatIndex,
            @Nullable Boolean emptyBeforeReload,
            @Nullable Double minDistance,
            @Nullable Double maxDistance,
            @Nullable RicochetMode ricochetMode,
            @Nullable OriginalHitType originalHitType,
            @Nullable Double minPenetrationDistance,
            @Nullable Double maxPenetrationDistance,
            ReferenceSelection penetratedBlocks,
            @Nullable Boolean headshot,
            @Nullable HitRegion hitRegion,
            @Nullable Boolean critical,
            @Nullable Boolean hit,
            @Nullable Boolean miss,
            @Nullable Integer minStacks,
            @Nullable Integer maxStacks,
            DamageConditions damage,
            List<VariableCondition> variables,
            PlayerConditions player,
            TargetConditions target,
            WorldConditions world,
            List<EventWindow> eventWindows,
            List<ResourceCondition> resources,
            List<ConditionGroup> groups) {
        private static final Conditions ANY = new Conditions(null, null, 0, null, null,
                null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, ReferenceSelection.EMPTY,
                null, null, null, null, null, null, null, DamageConditions.ANY,
                List.of(), PlayerConditions.ANY, TargetConditions.ANY, WorldConditions.ANY,
                List.of(), List.of(), List.of());

        /**
         * Maximum nesting depth for {@code allOf}/{@code anyOf}/{@code noneOf}/{@code not}
         * groups.
         */
        private static final int MAX_GROUP_DEPTH = 8;

        public Conditions {
            groups = groups.isEmpty() ? List.of() : List.copyOf(groups);
        }

        public boolean isAny() {
            return equals(ANY);
        }

        /**
         * Whether matching must consult the penetrated blocks -- a demand that any
         * nested group also contributes to.
         */
        public boolean demandsPenetratedBlock() {
            if (!penetratedBlocks.isEmpty()) {
                return true;
            }
            for (ConditionGroup group : groups) {
                for (Conditions member : group.members()) {
                    if (member.demandsPenetratedBlock()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Whether matching needs world conditions -- a demand any nested group
         * also contributes to.
         */
        public boolean demandsWorld() {
            if (!world.isAny()) {
                return true;
            }
            for (ConditionGroup group : groups) {
                for (Conditions member : group.members()) {
                    if (member.demandsWorld()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Whether any branch declares a damage trait multiplier.
         */
        public boolean declaresDamageMultiplier() {
            if (damage.declaresTraitMultiplier()) {
                return true;
            }
            for (ConditionGroup group : groups) {
                for (Conditions member : group.members()) {
                    if (member.declaresDamageMultiplier()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Whether any branch declares a damage condition.
         */
        public boolean declaresDamage() {
            if (!damage.isAny()) {
                return true;
            }
            for (ConditionGroup group : groups) {
                for (Conditions member : group.members()) {
                    if (member.declaresDamage()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Whether any branch demands the event arrive with world coordinates.
         */
        public boolean demandsWorldPosition() {
            if (world.demandsPosition()) {
                return true;
            }
            for (ConditionGroup group : groups) {
                for (Conditions member : group.members()) {
                    if (member.demandsWorldPosition()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The largest nearby-entity radius any branch's player conditions demand.
         */
        public double demandedNearbyRadius() {
            double radius = player.demandedNearbyRadius();
            for (ConditionGroup group : groups) {
                for (Conditions member : group.members()) {
                    radius = Math.max(radius, member.demandedNearbyRadius());
                }
            }
            return radius;
        }

        /** All-pass conditions. */
        @NotNull
        public static Conditions any() {
            return ANY;
        }

        /**
         * Every event-window condition of this subtree, flattened.
         */
        @NotNull
        public List<EventWindow> allEventWindows() {
            if (groups.isEmpty()) {
                return eventWindows;
            }
            List<EventWindow> collected = new ArrayList<>(eventWindows);
            for (ConditionGroup group : groups) {
                for (Conditions member : group.members()) {
                    collected.addAll(member.allEventWindows());
                }
            }
            return collected.isEmpty() ? List.of() : Collections.unmodifiableList(collected);
        }

        @Nullable
        private static Conditions parse(@NotNull JsonObject json,
                                        @NotNull String owner, @NotNull String ruleId) {
            return parse(json, owner, ruleId, 0);
        }

        /**
         * Parses a conditions object. The {@code depth} parameter counts how
         * many {@code allOf}/{@code anyOf}/{@code noneOf}/{@code not} group
         * levels wrap this object; the top-level call starts at depth {@code 0}.
         * Deeper nests than {@link #MAX_GROUP_DEPTH} are rejected.
         */
        @Nullable
        private static Conditions parse(@NotNull JsonObject json,
                                        @NotNull String owner, @NotNull String ruleId,
                                        int depth) {
            if (depth > MAX_GROUP_DEPTH) {
                LOGGER.warn("[{}] combat rule '{}' nests condition groups deeper than {} levels, ignoring",
                        owner, ruleId, MAX_GROUP_DEPTH);
                return null;
            }
            // An unknown hitRegion value aborts the rule.
            String declaredHitRegion = stringOrNull(json, "hitRegion");
            HitRegion hitRegion = parseHitRegion(declaredHitRegion);
            if (declaredHitRegion != null && hitRegion == null) {
                LOGGER.warn("[{}] combat rule '{}' has unknown hitRegion '{}', ignoring",
                        owner, ruleId, declaredHitRegion);
                return null;
            }

            // An unknown ricochetMode value aborts the rule, same as hitRegion above.
            String declaredRicochetMode = stringOrNull(json, "ricochetMode");
            RicochetMode ricochetMode = RicochetMode.parse(declaredRicochetMode);
            if (declaredRicochetMode != null && ricochetMode == null) {
                LOGGER.warn("[{}] combat rule '{}' has unknown ricochetMode '{}', ignoring",
                        owner, ruleId, declaredRicochetMode);
                return null;
            }

            // originalHitType follows the same fail-fast contract as hitRegion.
            String declaredOriginalHitType = stringOrNull(json, "originalHitType");
            OriginalHitType originalHitType = OriginalHitType.parse(declaredOriginalHitType);
            if (declaredOriginalHitType != null && originalHitType == null) {
                LOGGER.warn("[{}] combat rule '{}' has unknown originalHitType '{}', ignoring",
                        owner, ruleId, declaredOriginalHitType);
                return null;
            }

            try {
                return new Conditions(
                        optionalBoolean(json, "aiming"),
                        optionalBoolean(json, "stationary"),
                        Math.max(0L, intOr(json, "minAimTicks", 0)),
                        optionalInt(json, "minAmmo"),
                        optionalInt(json, "maxAmmo"),
                        optionalInt(json, "minAmmoBeforeShot"),
                        optionalInt(json, "maxAmmoBeforeShot"),
                        nonNegative(optionalInt(json, "minShotIndex")),
                        nonNegative(optionalInt(json, "maxShotIndex")),
                        optionalBoolean(json, "firstRound"),
                        optionalBoolean(json, "lastRound"),
                        nonNegative(optionalInt(json, "minRepeatIndex")),
                        nonNegative(optionalInt(json, "maxRepeatIndex")),
                        optionalBoolean(json, "emptyBeforeReload"),
                        optionalDouble(json, "minDistance"),
                        optionalDouble(json, "maxDistance"),
                        ricochetMode,
                        originalHitType,
                        nonNegative(optionalDouble(json, "minPenetrationDistance")),
                        nonNegative(optionalDouble(json, "maxPenetrationDistance")),
                        TargetConditions.parseReferenceSelection(
                                json.get("penetratedBlocks"), "penetratedBlocks"),
                        optionalBoolean(json, "headshot"),
                        hitRegion,
                        optionalBoolean(json, "critical"),
                        optionalBoolean(json, "hit"),
                        optionalBoolean(json, "miss"),
                        nonNegative(optionalInt(json, "minStacks")),
                        nonNegative(optionalInt(json, "maxStacks")),
                        DamageConditions.parse(json),
                        parseVariableConditions(json.get("variables"), owner, ruleId),
                        PlayerConditions.parse(json),
                        TargetConditions.parse(json),
                        WorldConditions.parse(json),
                        parseEventWindows(json),
                        parseResourceConditions(json.get("resources")),
                        parseGroups(json, owner, ruleId, depth));
            } catch (IllegalArgumentException exception) {
                // Malformed parts (event windows, condition groups, ...) throw; only this
                // rule is dropped.
                LOGGER.warn("[{}] combat rule '{}' has invalid conditions: {}, ignoring",
                        owner, ruleId, exception.getMessage());
                return null;
            }
        }

        @NotNull
        private static List<ConditionGroup> parseGroups(@NotNull JsonObject json,
                                                        @NotNull String owner,
                                                        @NotNull String ruleId,
                                                        int depth) {
            List<ConditionGroup> groups = null;
            for (GroupKind kind : GroupKind.values()) {
                String key = switch (kind) {
                    case ALL_OF -> "allOf";
                    case ANY_OF -> "anyOf";
                    case NONE_OF -> "noneOf";
                };
                List<Conditions> members = parseGroupMembers(json.get(key), owner, ruleId, key, depth);
                // A malformed member already logged itself; aborting the enclosing rule
                // keeps a mistake inside a group fatal.
                if (members == null) {
                    throw new IllegalArgumentException("group '" + key + "' has a malformed member");
                }
                if (!members.isEmpty()) {
                    if (groups == null) {
                        groups = new ArrayList<>(2);
                    }
                    groups.add(new ConditionGroup(kind, members));
                }
            }
            List<Conditions> negated = parseGroupMembers(json.get("not"), owner, ruleId, "not", depth);
            if (negated == null) {
                throw new IllegalArgumentException("group 'not' has a malformed member");
            }
            if (!negated.isEmpty()) {
                if (groups == null) {
                    groups = new ArrayList<>(1);
                }
                groups.add(new ConditionGroup(GroupKind.NONE_OF, negated));
            }
            return groups == null ? List.of() : List.copyOf(groups);
        }

        /**
         * Parses one group's members - a single nested conditions object or an array of
         * them. Returns {@code null} if any member fails to parse, so the caller rejects
         * the whole rule rather than silently dropping a clause.
         */
        @Nullable
        private static List<Conditions> parseGroupMembers(@Nullable JsonElement element,
                                                          @NotNull String owner,
                                                          @NotNull String ruleId,
                                                          @NotNull String key,
                                                          int depth) {
            if (element == null || element.isJsonNull()) {
                return List.of();
            }
            List<JsonElement> entries = new ArrayList<>();
            if (element.isJsonArray()) {
                element.getAsJsonArray().forEach(entries::add);
            } else {
                entries.add(element);
            }
            List<Conditions> members = new ArrayList<>(entries.size());
            for (JsonElement entry : entries) {
                if (!entry.isJsonObject()) {
                    LOGGER.warn("[{}] combat rule '{}' condition group '{}' entries must be objects, got: {}",
                            owner, ruleId, key, entry);
                    return null;
                }
                Conditions member = parse(entry.getAsJsonObject(), owner, ruleId, depth + 1);
                if (member == null) {
                    return null;
                }
                members.add(member);
            }
            return members;
        }

        @NotNull
        private static List<EventWindow> parseEventWindows(@NotNull JsonObject json) {
            List<JsonElement> entries = new ArrayList<>();
            if (json.has("eventWindow")) {
                entries.add(json.get("eventWindow"));
            }
            if (json.has("eventWindows")) {
                JsonElement declared = json.get("eventWindows");
                if (declared.isJsonArray()) {
                    declared.getAsJsonArray().forEach(entries::add);
                } else {
                    entries.add(declared);
                }
            }
            List<EventWindow> result = new ArrayList<>();
            for (JsonElement entry : entries) {
                if (!entry.isJsonObject()) {
                    throw new IllegalArgumentException("eventWindow entries must be objects");
                }
                result.add(EventWindow.parse(entry.getAsJsonObject()));
            }
            return result.isEmpty() ? List.of() : List.copyOf(result);
        }

        /** Matches everything except the stack bounds. */
        public boolean matchesBase(@NotNull Evaluation value) {
            return (aiming == null || aiming == value.aiming)
                    && (stationary == null || stationary == value.stationary)
                    && value.aimTicks >= minAimTicks
                    && (minAmmo == null && maxAmmo == null || value.ammo >= 0)
                    && (minAmmo == null || value.ammo >= minAmmo)
                    && (maxAmmo == null || value.ammo <= maxAmmo)
                    // Ammo-before-shot bounds, like ammo bounds, require a non-negative count.
                    && (minAmmoBeforeShot == null && maxAmmoBeforeShot == null
                            || value.ammoBeforeShot >= 0)
                    && (minAmmoBeforeShot == null || value.ammoBeforeShot >= minAmmoBeforeShot)
                    && (maxAmmoBeforeShot == null || value.ammoBeforeShot <= maxAmmoBeforeShot)

                    && (minShotIndex == null || value.shotIndex >= minShotIndex)
                    && (maxShotIndex == null || value.shotIndex <= maxShotIndex)
                    && (firstRound == null || value.shotIndex >= 1)
                    && (firstRound == null || firstRound == (value.shotIndex == 1))
                    && (lastRound == null || value.shotIndex >= 1 && value.ammo >= 0)
                    && (lastRound == null || lastRound == (value.ammo == 0))
                    && (minRepeatIndex == null || value.repeatIndex >= minRepeatIndex)
                    && (maxRepeatIndex == null || value.repeatIndex <= maxRepeatIndex)
                    && (emptyBeforeReload == null || value.ammoBeforeReload >= 0)
                    && (emptyBeforeReload == null
                            || emptyBeforeReload == (value.ammoBeforeReload == 0))

                    && (minDistance == null && maxDistance == null || value.distance >= 0.0)
                    && (minDistance == null || value.distance >= minDistance)
                    && (maxDistance == null || value.distance <= maxDistance)

                    && (ricochetMode == null || ricochetMode == value.continuation.ricochetMode)
                    && (originalHitType == null
                            || originalHitType == value.continuation.originalHitType)
                    && (minPenetrationDistance == null && maxPenetrationDistance == null
                            || value.continuation.penetrationDistance >= 0.0)
                    && (minPenetrationDistance == null
                            || value.continuation.penetrationDistance >= minPenetrationDistance)
                    && (maxPenetrationDistance == null
                            || value.continuation.penetrationDistance <= maxPenetrationDistance)

                    && (headshot == null || headshot == value.headshot)
                    && (hitRegion == null || hitRegion == value.hitRegion)
                    && (critical == null || critical == value.critical)
                    && (hit == null || hit == value.hit)
                    && (miss == null || miss == value.miss)
                    && damage.matches(value.damage)
                    && player.matches(value.player)
                    && target.matches(value.target)
                    && eventWindows.stream().allMatch(window -> window.matches(value));
        }

        /** Matches base fields plus the stack bounds. */
        public boolean matches(@NotNull Evaluation value) {
            return matchesBase(value)
                    && (minStacks == null || value.stacks >= minStacks)
                    && (maxStacks == null || value.stacks <= maxStacks);
        }

        /** Whether a stack bound is declared. */
        public boolean hasStackCondition() {
            return minStacks != null || maxStacks != null;
        }

        @Nullable
        private static Integer nonNegative(@Nullable Integer value) {
            return value == null ? null : Math.max(0, value);
        }

        @Nullable
        private static Double nonNegative(@Nullable Double value) {
            return value == null ? null : Math.max(0.0, value);
        }

        // Accepts HitRegion names plus a few shot-style aliases.
        @Nullable
        private static HitRegion parseHitRegion(@Nullable String declared) {
            if (declared == null) {
                return null;
            }
            String normalized = declared.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            return switch (normalized) {
                case "HEADSHOT" -> HitRegion.HEAD;
                case "BODY", "BODYSHOT", "TORSOSHOT" -> HitRegion.TORSO;
                case "LEG", "LEGSHOT" -> HitRegion.LEGS;
                default -> {
                    try {
                        yield HitRegion.valueOf(normalized);
                    } catch (IllegalArgumentException ignored) {
                        yield null;
                    }
                }
            };
        }

        @Nullable
        private static Boolean optionalBoolean(@NotNull JsonObject json, @NotNull String key) {
            return json.has(key) && json.get(key).isJsonPrimitive()
                    ? json.get(key).getAsBoolean() : null;
        }

        @Nullable
        private static Integer optionalInt(@NotNull JsonObject json, @NotNull String key) {
            return json.has(key) && json.get(key).isJsonPrimitive()
                    && json.getAsJsonPrimitive(key).isNumber()
                    ? json.get(key).getAsInt() : null;
        }

        @Nullable
        private static Double optionalDouble(@NotNull JsonObject json, @NotNull String key) {
            return json.has(key) && json.get(key).isJsonPrimitive()
                    && json.getAsJsonPrimitive(key).isNumber()
                    ? json.get(key).getAsDouble() : null;
        }

        @Nullable
        public Boolean aiming() {
            return aiming;
        }

        @Nullable
        public Boolean stationary() {
            return stationary;
        }

        @Nullable
        public Integer minAmmo() {
            return minAmmo;
        }

        @Nullable
        public Integer maxAmmo() {
            return maxAmmo;
        }

        @Nullable
        public Integer minAmmoBeforeShot() {
            return minAmmoBeforeShot;
        }

        @Nullable
        public Integer maxAmmoBeforeShot() {
            return maxAmmoBeforeShot;
        }

        @Nullable
        public Integer minShotIndex() {
            return minShotIndex;
        }

        @Nullable
        public Integer maxShotIndex() {
            return maxShotIndex;
        }

        @Nullable
        public Boolean firstRound() {
            return firstRound;
        }

        @Nullable
        public Boolean lastRound() {
            return lastRound;
        }

        @Nullable
        public Integer minRepeatIndex() {
            return minRepeatIndex;
        }

        @Nullable
        public Integer maxRepeatIndex() {
            return maxRepeatIndex;
        }

        @Nullable
        public Boolean emptyBeforeReload() {
            return emptyBeforeReload;
        }

        @Nullable
        public Double minDistance() {
            return minDistance;
        }

        @Nullable
        public Double maxDistance() {
            return maxDistance;
        }

        @Nullable
        public RicochetMode ricochetMode() {
            return ricochetMode;
        }

        @Nullable
        public OriginalHitType originalHitType() {
            return originalHitType;
        }

        @Nullable
        public Double minPenetrationDistance() {
            return minPenetrationDistance;
        }

        @Nullable
        public Double maxPenetrationDistance() {
            return maxPenetrationDistance;
        }

        @Nullable
        public Boolean headshot() {
            return headshot;
        }

        @Nullable
        public HitRegion hitRegion() {
            return hitRegion;
        }

        @Nullable
        public Boolean critical() {
            return critical;
        }

        @Nullable
        public Boolean hit() {
            return hit;
        }

        @Nullable
        public Boolean miss() {
            return miss;
        }

        @Nullable
        public Integer minStacks() {
            return minStacks;
        }

        @Nullable
        public Integer maxStacks() {
            return maxStacks;
        }
    }

    /**
     * The kind of ricochet a projectile leg continues with.
     */
    public enum RicochetMode {
        BLOCK_BOUNCE,
        ENTITY_CHAIN,
        ENTITY_REFLECT;

        @Nullable
        private static RicochetMode parse(@Nullable String declared) {
            if (declared == null || declared.isBlank()) {
                return null;
            }
            try {
                return valueOf(declared.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /**
     * The kind of a projectile's original hit.
     */
    public enum OriginalHitType {
        BLOCK,
        ENTITY,
        MISS;

        @Nullable
        private static OriginalHitType parse(@Nullable String declared) {
            if (declared == null || declared.isBlank()) {
                return null;
            }
            try {
                return valueOf(declared.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** Registry references split into all-of, any-of and none-of lists. */
    public record ReferenceSelection(List<RegistryReference> allOf, List<RegistryReference> anyOf,
            List<RegistryReference> noneOf) {
        private static final ReferenceSelection EMPTY = new ReferenceSelection(List.of(), List.of(), List.of());

        public ReferenceSelection {
            allOf = List.copyOf(allOf);
            anyOf = List.copyOf(anyOf);
            noneOf = List.copyOf(noneOf);
        }

        public boolean isEmpty() {
            return allOf.isEmpty() && anyOf.isEmpty() && noneOf.isEmpty();
        }
    }

    /** The logic of a condition group over its member conditions. */
    public enum GroupKind {
        /** Declared by {@code allOf}. */
        ALL_OF,
        /** Declared by {@code anyOf}. */
        ANY_OF,
        /** Declared by {@code noneOf} or {@code not}. */
        NONE_OF
    }

    /**
     * One {@code allOf}/{@code anyOf}/{@code noneOf}/{@code not} group -- a list of
     * member conditions with the group's logic.
     */
    public record ConditionGroup(@NotNull GroupKind kind, @NotNull List<Conditions> members) {
        public ConditionGroup {
            members = List.copyOf(members);
        }
    }
}
