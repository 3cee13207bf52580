package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public enum PBEventCombatRules {
    ;

    private static final Logger LOGGER;

    public record DamageConditions(
        DamageRange raw,
        DamageRange preMitigation,
        DamageRange postMitigation,
        DamageRange mitigated,
        DamageRange overkill,
        DamageRange projectedHealth,
        DamageRange projectedHealthFraction,
        DamageRange traitMultiplier,
        ReferenceSelection damageTypes,
        @Nullable Boolean delayed
    ) {
        private static final DamageConditions ANY = new DamageConditions(
            DamageRange.ANY,
            DamageRange.ANY,
            DamageRange.ANY,
            DamageRange.ANY,
            DamageRange.ANY,
            DamageRange.ANY,
            DamageRange.ANY,
            DamageRange.ANY,
            ReferenceSelection.EMPTY,
            null
        );

        public boolean declaresTraitMultiplier() {
            return this.traitMultiplier != DamageRange.ANY;
        }

        @NotNull
        private static DamageConditions parse(@NotNull JsonObject conditions) {
            var parsed = new DamageConditions(
                range(conditions, "minRawDamage", "maxRawDamage"),
                range(conditions, "minPreMitigationDamage", "maxPreMitigationDamage"),
                range(conditions, "minPostMitigationDamage", "maxPostMitigationDamage"),
                range(conditions, "minMitigatedDamage", "maxMitigatedDamage"),
                range(conditions, "minOverkillDamage", "maxOverkillDamage"),
                range(conditions, "minProjectedHealth", "maxProjectedHealth"),
                range(conditions, "minProjectedHealthFraction", "maxProjectedHealthFraction"),
                range(conditions, "minDamageMultiplier", "maxDamageMultiplier"),
                TargetConditions.parseReferenceSelection(conditions.get("damageTypes"), "damageTypes"),
                Conditions.optionalBoolean(conditions, "delayed")
            );
            return parsed.equals(ANY) ? ANY : parsed;
        }

        @NotNull
        private static DamageRange range(@NotNull JsonObject conditions, @NotNull String minKey, @NotNull String maxKey) {
            var min = Conditions.optionalDouble(conditions, minKey);
            var max = Conditions.optionalDouble(conditions, maxKey);
            return min == null && max == null ? DamageRange.ANY : new DamageRange(min, max);
        }

        public boolean isAny() {
            return this.equals(ANY);
        }

        public boolean matches(@NotNull DamageSnapshot damage) {
            if (this == ANY)
                return true;
            if (!damage.known)
                return false;
            return this.raw.matchesKnown(damage.rawDamage)
                && this.preMitigation.matchesKnown(damage.preMitigationDamage)
                && this.postMitigation.matchesKnown(damage.postMitigationDamage)
                && this.mitigated.matchesKnown(damage.mitigatedDamage)
                && this.overkill.matchesKnown(damage.overkillDamage)
                && this.projectedHealth.matchesKnown(damage.projectedHealth)
                && this.projectedHealthFraction.matchesKnown(damage.projectedHealthFraction)
                && this.traitMultiplier.matchesKnown(damage.traitMultiplier)
                && (this.delayed == null || this.delayed == damage.delayed)
                && matchesDamageTypes(damage.source, this.damageTypes);
        }

        private static boolean matchesDamageTypes(@Nullable DamageSource source, @NotNull ReferenceSelection selection) {
            if (selection.isEmpty())
                return true;
            if (source == null)
                return false;
            for (var reference : selection.allOf) {
                if (!matchesDamageType(source, reference))
                    return false;
            }
            if (!selection.anyOf.isEmpty() && selection.anyOf.stream().noneMatch(reference -> matchesDamageType(source, reference)))
                return false;
            return selection.noneOf.stream().noneMatch(reference -> matchesDamageType(source, reference));
        }

        private static boolean matchesDamageType(@NotNull DamageSource source, @NotNull RegistryReference reference) {
            return reference.tag()
                ? source.m_269533_(TagKey.m_203882_(Registries.f_268580_, reference.id))
                : source.m_276093_(ResourceKey.m_135785_(Registries.f_268580_, reference.id));
        }
    }

    public record DamageRange(@Nullable Double min, @Nullable Double max) {
        private static final DamageRange ANY = new DamageRange(null, null);

        public DamageRange {
            if (min != null && !Double.isFinite(min) || max != null && !Double.isFinite(max))
                throw new IllegalArgumentException("damage range bounds must be finite");
            if (min != null && max != null && min > max)
                throw new IllegalArgumentException("damage range minimum cannot exceed maximum");
        }

        public boolean matchesKnown(double value) {
            return this == ANY
                || (this.min == null && this.max == null)
                || (value >= 0.0D
                && (this.min == null || value >= this.min)
                && (this.max == null || value <= this.max));
        }
    }

    public record DamageSnapshot(
        boolean known,
        double rawDamage,
        double preMitigationDamage,
        double postMitigationDamage,
        double mitigatedDamage,
        double overkillDamage,
        double projectedHealth,
        double projectedHealthFraction,
        double traitMultiplier,
        @Nullable DamageSource source,
        boolean delayed
    ) {
        private static final DamageSnapshot UNKNOWN = new DamageSnapshot(
            false,
            -1.0D,
            -1.0D,
            -1.0D,
            -1.0D,
            -1.0D,
            -1.0D,
            -1.0D,
            -1.0D,
            null,
            false
        );
    }

    public enum EventScope {
        WEAPON,
        PLAYER;

        /** Missing or blank means WEAPON; an unknown name yields null. */
        @Nullable
        private static EventScope parse(@Nullable String declared) {
            if (declared == null || declared.isBlank())
                return WEAPON;
            try {
                return EventScope.valueOf(declared.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** Count bounds on recent events, optionally with distinct-target and same-target streak bounds. */
    public record EventWindow(
        TimerSignal event,
        int withinTicks,
        int minCount,
        @Nullable Integer maxCount,
        EventScope scope,
        boolean includeCurrent,
        @Nullable Integer minDistinctTargets,
        @Nullable Integer maxDistinctTargets,
        @Nullable Integer minSameTargetStreak,
        @Nullable Integer maxSameTargetStreak
    ) {
        public EventWindow(
            @NotNull TimerSignal event,
            int withinTicks,
            int minCount,
            @Nullable Integer maxCount,
            @NotNull EventScope scope,
            boolean includeCurrent

        ) {
            this(event, withinTicks, minCount, maxCount, scope, includeCurrent, null, null, null, null);
        }

        public EventWindow(

            TimerSignal event,
            int withinTicks,
            int minCount,
            @Nullable Integer maxCount,
            EventScope scope,
            boolean includeCurrent,
            @Nullable Integer minDistinctTargets,
            @Nullable Integer maxDistinctTargets,
            @Nullable Integer minSameTargetStreak,
            @Nullable Integer maxSameTargetStreak
        ) {
            if (withinTicks <= 0 || withinTicks > 1200)
                throw new IllegalArgumentException("eventWindow.withinTicks must be between 1 and 1200");
            this.event = event;
            this.withinTicks = withinTicks;
            this.minCount = minCount;
            this.maxCount = maxCount;
            this.scope = scope;
            this.includeCurrent = includeCurrent;
            this.minDistinctTargets = minDistinctTargets;
            this.maxDistinctTargets = maxDistinctTargets;
            this.minSameTargetStreak = minSameTargetStreak;
            this.maxSameTargetStreak = maxSameTargetStreak;
        }

        @NotNull
        private static EventWindow parse(@NotNull JsonObject conditions) {
            var event = TimerSignal.parse(stringOrNull(conditions, "event"));
            var scope = EventScope.parse(stringOrNull(conditions, "scope"));
            var withinTicks = intOr(conditions, "withinTicks", 0);
            var minCount = intOr(conditions, "minCount", 1);
            var maxCount = Conditions.optionalInt(conditions, "maxCount");
            var minDistinctTargets = Conditions.optionalInt(conditions, "minDistinctTargets");
            var maxDistinctTargets = Conditions.optionalInt(conditions, "maxDistinctTargets");
            var minSameTargetStreak = Conditions.optionalInt(conditions, "minSameTargetStreak");
            var maxSameTargetStreak = Conditions.optionalInt(conditions, "maxSameTargetStreak");
            if (event == null)
                throw new IllegalArgumentException("eventWindow has an unknown or missing event");
            if (scope == null)
                throw new IllegalArgumentException("eventWindow has an unknown scope");
            if (withinTicks <= 0 || withinTicks > 1200)
                throw new IllegalArgumentException("eventWindow.withinTicks must be between 1 and 1200");
            if (minCount < 0 || maxCount != null && (maxCount < 0 || maxCount < minCount))
                throw new IllegalArgumentException("eventWindow has an invalid count range");
            validateRange("distinct-target", minDistinctTargets, maxDistinctTargets);
            validateRange("same-target streak", minSameTargetStreak, maxSameTargetStreak);
            var targetAware = minDistinctTargets != null || maxDistinctTargets != null
                || minSameTargetStreak != null || maxSameTargetStreak != null;
            if (targetAware && !event.hasBuiltInTarget())
                throw new IllegalArgumentException("eventWindow target-aware fields support hit, headshot, or kill");
            return new EventWindow(
                event,
                withinTicks,
                minCount,
                maxCount,
                scope,
                booleanOr(conditions, "includeCurrent", true),
                minDistinctTargets,
                maxDistinctTargets,
                minSameTargetStreak,
                maxSameTargetStreak
            );
        }

        public boolean matches(@NotNull Evaluation evaluation) {
            var count = evaluation.eventCounter.count(this.event, this.scope, this.withinTicks);
            var removeCurrent = !this.includeCurrent && evaluation.currentEvents.contains(this.event);
            if (removeCurrent)
                count = Math.max(0, count - 1);
            if (count < this.minCount || this.maxCount != null && count > this.maxCount)
                return false;
            if (!this.usesTargetHistory())
                return true;
            var currentTarget = evaluation.target.id();
            var metrics = evaluation.eventCounter.targetMetrics(this.targetWindowSpec(), currentTarget);
            var distinctTargets = metrics.distinctTargets;
            var sameTargetStreak = metrics.sameTargetStreak;
            if (removeCurrent && currentTarget != null) {
                if (metrics.currentTargetCount == 1)
                    distinctTargets = Math.max(0, distinctTargets - 1);
                sameTargetStreak = Math.max(0, sameTargetStreak - 1);
            }
            return inRange(distinctTargets, this.minDistinctTargets, this.maxDistinctTargets)
                && (this.minSameTargetStreak == null && this.maxSameTargetStreak == null
                || currentTarget != null && inRange(sameTargetStreak, this.minSameTargetStreak, this.maxSameTargetStreak));
        }

        public boolean usesTargetHistory() {
            return this.minDistinctTargets != null || this.maxDistinctTargets != null
                || this.minSameTargetStreak != null || this.maxSameTargetStreak != null;
        }

        @NotNull
        public TargetWindowSpec targetWindowSpec() {
            return new TargetWindowSpec(this.event, this.scope, this.withinTicks);
        }

        private static void validateRange(@NotNull String label, @Nullable Integer minimum, @Nullable Integer maximum) {
            if (minimum != null && minimum < 0
                || maximum != null && maximum < 0
                || minimum != null && maximum != null && maximum < minimum)
                throw new IllegalArgumentException("eventWindow has an invalid " + label + " range");
        }

        private static boolean inRange(int value, @Nullable Integer minimum, @Nullable Integer maximum) {
            return (minimum == null || value >= minimum) && (maximum == null || value <= maximum);
        }
    }

    public record TargetWindowSpec(
        TimerSignal event,
        EventScope scope,
        int withinTicks
    ) {
    }

    public record TargetWindowMetrics(
        int distinctTargets,
        int currentTargetCount,
        int sameTargetStreak
    ) {
        private static final TargetWindowMetrics EMPTY = new TargetWindowMetrics(0, 0, 0);
    }

    /** All-of/any-of/none-of group of Conditions. */
    public record ConditionGroup(GroupKind kind, List<Conditions> members) {

        public ConditionGroup {
            members = List.copyOf(members);
        }
    }

    public enum GroupKind {
        ALL_OF,
        ANY_OF,
        NONE_OF
    }

    public record RegistryReference(boolean tag, ResourceLocation id) {
    }

    public record ReferenceSelection(
        List<RegistryReference> allOf,
        List<RegistryReference> anyOf,
        List<RegistryReference> noneOf
    ) {
        private static final ReferenceSelection EMPTY = new ReferenceSelection(List.of(), List.of(), List.of());

        public ReferenceSelection {
            allOf = List.copyOf(allOf);
            anyOf = List.copyOf(anyOf);
            noneOf = List.copyOf(noneOf);
        }

        public boolean isEmpty() {
            return this.allOf.isEmpty() && this.anyOf.isEmpty() && this.noneOf.isEmpty();
        }
    }

    public enum StowedMode {
        NEVER,
        ALSO,
        ONLY;

        @Nullable
        private static StowedMode parse(@Nullable JsonElement declared, @NotNull String source, @NotNull String ruleId) {
            if (declared == null || declared.isJsonNull())
                return NEVER;
            if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isBoolean())
                return declared.getAsBoolean() ? ALSO : NEVER;
            var text = declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()
                ? declared.getAsString().trim()
                : null;
            if (text == null) {
                LOGGER.warn("[{}] combat rule '{}' has a whileStowed that is neither a boolean nor a name", source, ruleId);
                return null;
            }
            try {
                return StowedMode.valueOf(text.toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                LOGGER.warn("[{}] combat rule '{}' has unknown whileStowed '{}', expected never, also, or only", source, ruleId, text);
            }
            return null;
        }
    }

    /** Optional ammo restore: a fixed amount plus a clamped fraction, with a clamped capacity multiplier. */
    public record AmmoRestore(int amount, double fraction, double capacityMultiplier) {
        private static final AmmoRestore NONE = new AmmoRestore(0, 0.0D, 1.0D);
        private static final double MAX_CAPACITY_MULTIPLIER = 10.0D;
        private static final double MAX_FRACTION = 10.0D;

        @NotNull
        private static AmmoRestore parse(
            @Nullable JsonElement declared,
            @NotNull String source,
            @NotNull String ruleId
        ) {
            if (declared == null || declared.isJsonNull())
                return NONE;
            if (!declared.isJsonObject()) {
                var amount = declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isNumber()
                    ? Math.max(0, declared.getAsInt())
                    : 0;
                return amount == 0 ? NONE : new AmmoRestore(amount, 0.0D, 1.0D);
            }
            var object = declared.getAsJsonObject();
            var amount = Math.max(0, intOr(object, "amount", 0));
            var fraction = parseFraction(object, source, ruleId);
            var rawCapacityMultiplier = Conditions.optionalDouble(object, "maxCapacityMultiplier");
            if (rawCapacityMultiplier != null && !Double.isFinite(rawCapacityMultiplier)) {
                LOGGER.warn("[{}] combat rule '{}' has a non-finite restoreAmmo maxCapacityMultiplier, using 1", source, ruleId);
                return amount == 0 && fraction == 0.0D ? NONE : new AmmoRestore(amount, fraction, 1.0D);
            }
            var capacityMultiplier = rawCapacityMultiplier == null
                ? 1.0D
                : Math.max(1.0D, Math.min(MAX_CAPACITY_MULTIPLIER, rawCapacityMultiplier));
            return amount == 0 && fraction == 0.0D && capacityMultiplier == 1.0D
                ? NONE
                : new AmmoRestore(amount, fraction, capacityMultiplier);
        }

        private static double parseFraction(
            @NotNull JsonObject object,
            @NotNull String source,
            @NotNull String ruleId
        ) {
            var value = Conditions.optionalDouble(object, "fraction");
            if (value == null) {
                var percent = Conditions.optionalDouble(object, "percent");
                value = percent == null ? null : percent / 100.0D;
            }
            if (value == null)
                return 0.0D;
            if (!Double.isFinite(value) || value < 0.0D) {
                LOGGER.warn("[{}] combat rule '{}' has an unusable restoreAmmo fraction '{}', ignoring it", source, ruleId, value);
                return 0.0D;
            }
            return Math.min(MAX_FRACTION, value);
        }
    }

}
