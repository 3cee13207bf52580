package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.expr.Expression;
import org.slf4j.Logger;

public enum PBEventCombatRules {
    ;

    private static final Logger LOGGER;

    /**
     * Parses one {@code mobEffects} entry. A bare value is read as the duration in ticks; an object
     * may also declare amplifier, visibility flags, target and sustain.
     */
    private static void parseMobEffect(
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull String rawId,
            @NotNull JsonElement declared,
            @NotNull List<MobEffectGrant> out) {
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        if (id == null) {
            LOGGER.warn("[{}] combat rule '{}' has invalid mob effect '{}'", owner, ruleId, rawId);
            return;
        }
        Expression durationTicks = Expression.constant(100.0);
        Expression amplifier = Expression.constant(0.0);
        boolean ambient = false;
        boolean particles = true;
        boolean icon = true;
        ActionTarget target = ActionTarget.SELF;
        boolean sustain = true;
        if (declared.isJsonPrimitive()) {
            Expression shorthand = expression(declared, 100.0, owner, ruleId, "mobEffects." + rawId);
            if (shorthand == null) return;
            durationTicks = shorthand;
        } else if (declared.isJsonObject()) {
            JsonObject json = declared.getAsJsonObject();
            String member = "mobEffects." + rawId;
            Expression declaredDuration = expression(json.get("durationTicks"), 100.0, owner, ruleId,
                member + ".durationTicks");
            Expression declaredAmplifier = expression(json.get("amplifier"), 0.0, owner, ruleId, member + ".amplifier");
            if (declaredDuration == null || declaredAmplifier == null) return;
            durationTicks = declaredDuration;
            amplifier = declaredAmplifier;
            ambient = booleanOr(json, "ambient", ambient);
            particles = booleanOr(json, "particles", particles);
            icon = booleanOr(json, "icon", icon);
            sustain = booleanOr(json, "sustain", sustain);
            ActionTarget parsedTarget = ActionTarget.parse(stringOrNull(json, "target"));
            if (parsedTarget != null) target = parsedTarget;
        } else {
            return;
        }
        out.add(new MobEffectGrant(owner, ruleId, id, durationTicks, amplifier, ambient, particles, icon, target,
            sustain));
    }

    /**
     * The sustain decision. A grant is renewed only by a passive rule and only when it declared
     * itself sustainable.
     */
    public static boolean sustains(@NotNull Rule rule, @NotNull MobEffectGrant grant) {
        return rule.trigger() == Trigger.PASSIVE && grant.sustainable();
    }

    /**
     * Clamps an evaluated duration to at least one tick and at most {@link Integer#MAX_VALUE}, so a
     * script result can neither go negative nor overflow.
     */
    public static int grantDuration(double evaluated) {
        return (int) Math.max(1.0, Math.min((double) Integer.MAX_VALUE, Math.floor(evaluated)));
    }

    /** The matching clamp for amplifier, kept between zero and 255. */
    public static int grantAmplifier(double evaluated) {
        return (int) Math.max(0.0, Math.min(255.0, Math.floor(evaluated)));
    }

    /** Parses resource IDs from a string or string array, skipping and logging invalid ones. */
    private static @NotNull List<ResourceLocation> parseResourceIds(
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull String field,
            @Nullable JsonElement declared) {
        List<String> strings = parseStrings(owner, ruleId, field, declared);
        if (strings.isEmpty()) return List.of();
        List<ResourceLocation> result = new ArrayList<>();
        for (String raw : strings) {
            ResourceLocation id = ResourceLocation.m_135820_(raw);
            if (id == null) LOGGER.warn("[{}] combat rule '{}' has invalid {} resource ID '{}'", owner, ruleId, field, raw);
            else result.add(id);
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private static @NotNull List<String> parseStrings(
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull String field,
            @Nullable JsonElement declared) {
        if (declared == null || declared.isJsonNull()) return List.of();
        List<String> result = new ArrayList<>();
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            addString(declared.getAsString(), result);
        } else if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    addString(element.getAsString(), result);
                }
            }
        } else {
            LOGGER.warn("[{}] combat rule '{}' effects.{} must be a string or string array", owner, ruleId, field);
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private static void addString(@Nullable String raw, @NotNull List<String> out) {
        if (raw != null && !raw.isBlank() && out.size() < 16) out.add(raw.trim());
    }

    private static @NotNull List<AttributeEffect> parseAttributes(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        if (declared == null || declared.isJsonNull()) return List.of();
        List<AttributeEffect> effects = new ArrayList<>();
        // Shorthand object: {"minecraft:...": number | {amount,operation}}.
        if (declared.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
                parseAttribute(owner, ruleId, entry.getKey(), entry.getValue(), effects);
            }
        } else if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                String attribute = stringOrNull(entry, "attribute");
                if (attribute != null) parseAttribute(owner, ruleId, attribute, entry, effects);
            }
        } else {
            LOGGER.warn("[{}] combat rule '{}' effects.attributes must be an object or array", owner, ruleId);
        }
        return effects.isEmpty() ? List.of() : List.copyOf(effects);
    }

    private static void parseAttribute(
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull String rawId,
            @NotNull JsonElement json,
            @NotNull List<AttributeEffect> out) {
        ResourceLocation id = attributeId(rawId);
        if (id == null) {
            LOGGER.warn("[{}] combat rule '{}' has invalid attribute '{}'", owner, ruleId, rawId);
            return;
        }
        double amount;
        AttributeModifier.Operation operation = AttributeModifier.Operation.ADDITION;
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            amount = json.getAsDouble();
        } else if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            if (!object.has("amount") || !object.get("amount").isJsonPrimitive()
                || !object.getAsJsonPrimitive("amount").isNumber()) {
                LOGGER.warn("[{}] combat rule '{}' attribute '{}' is missing numeric amount", owner, ruleId, rawId);
                return;
            }
            amount = object.get("amount").getAsDouble();
            AttributeModifier.Operation parsed = parseOperation(stringOrNull(object, "operation"));
            if (parsed != null) operation = parsed;
        } else {
            return;
        }
        if (amount != 0.0D) out.add(new AttributeEffect(owner, ruleId, id, amount, operation));
    }

    private static @NotNull Set<ResetSignal> parseResetSignals(
            @Nullable JsonElement declared,
            @NotNull String owner,
            @NotNull String ruleId) {
        if (declared == null || declared.isJsonNull()) return Set.of();
        EnumSet<ResetSignal> signals = EnumSet.noneOf(ResetSignal.class);
        if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) addResetSignal(element, owner, ruleId, signals);
        } else {
            addResetSignal(declared, owner, ruleId, signals);
        }
        return signals.isEmpty() ? Set.of() : Collections.unmodifiableSet(signals);
    }

    private static void addResetSignal(
            @NotNull JsonElement declared,
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull Set<ResetSignal> target) {
        ResetSignal signal = declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()
            ? ResetSignal.parse(declared.getAsString())
            : null;
        if (signal == null) {
            // Unknown signals are dropped with a warning rather than failing the whole rule.
            LOGGER.warn("[{}] combat rule '{}' has unknown resetOn {}, expected one of {}; ignoring that signal",
                owner, ruleId, declared, names(ResetSignal.values()));
            return;
        }
        target.add(signal);
    }

    private static @Nullable ResourceLocation attributeId(@NotNull String raw) {
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : ResourceLocation.m_135820_(trimmed.indexOf(':') < 0 ? "pointblankevents:" + trimmed : trimmed);
    }

    public static @Nullable AttributeModifier.Operation parseOperation(@Nullable String raw) {
        if (raw == null) return null;
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "addition", "add", "flat" -> AttributeModifier.Operation.ADDITION;
            case "multiply_base", "multiplybase" -> AttributeModifier.Operation.MULTIPLY_BASE;
            case "multiply_total", "multiplytotal", "multiply" -> AttributeModifier.Operation.MULTIPLY_TOTAL;
            default -> null;
        };
    }

    private static @Nullable String stringOrNull(@NotNull JsonObject json, @NotNull String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static @NotNull String valueOr(@NotNull JsonObject json, @NotNull String key, @NotNull String fallback) {
        String value = stringOrNull(json, key);
        return value == null || value.isBlank() ? fallback : value;
    }

    private static boolean booleanOr(@NotNull JsonObject json, @NotNull String key, boolean fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    private static int intOr(@NotNull JsonObject json, @NotNull String key, int fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
            ? element.getAsInt()
            : fallback;
    }

    private static double doubleOr(@NotNull JsonObject json, @NotNull String key, double fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
            ? element.getAsDouble()
            : fallback;
    }

    private static float floatOr(@NotNull JsonObject json, @NotNull String key, float fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
            ? element.getAsFloat()
            : fallback;
    }

    private static @NotNull String names(@NotNull Enum<?>[] values) {
        StringBuilder builder = new StringBuilder();
        for (Enum<?> value : values) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(value.name().toLowerCase(Locale.ROOT));
        }
        return builder.toString();
    }

    // -------- enums and immutable records -------------------------------------------

    public enum Trigger {
        AMMO_CONSUME,
        AMMO_PICKUP,
        ORB_PICKUP,
        ABILITY_USE,
        HIT,
        HEADSHOT,
        TORSOSHOT,
        LEGSHOT,
        KILL,
        INCOMING_DAMAGE,
        DAMAGED,
        DAMAGE_RESOLVED,
        PIERCE,
        WALLBANG,
        RICOCHET,
        ORDNANCE_LOCKED,
        ORDNANCE_STUCK,
        ORDNANCE_DETONATE,
        SHOT_RESOLVED,
        RELOAD,
        DRAW,
        AIM_START,
        AIM_STOP,
        PASSIVE,
        CONDITION_ENTER,
        CONDITION_EXIT,
        TRAIT_ACTIVATED;

        /** False only for {@link #TRAIT_ACTIVATED}. */
        public boolean postsActivations() {
            return this != TRAIT_ACTIVATED;
        }

        public boolean isLifecycle() {
            return this == PASSIVE || this == CONDITION_ENTER || this == CONDITION_EXIT;
        }

        /** Lifecycle triggers and pickups; the only triggers that may run for a stowed item. */
        public boolean canRunStowed() {
            return isLifecycle() || this == AMMO_PICKUP || this == ORB_PICKUP;
        }

        /** Whether this trigger has an entity target. */
        public boolean suppliesTarget() {
            return switch (this) {
                case PASSIVE, CONDITION_ENTER, CONDITION_EXIT, RELOAD, DRAW, AIM_START, AIM_STOP, AMMO_CONSUME, AMMO_PICKUP, ORB_PICKUP, ABILITY_USE, SHOT_RESOLVED -> false;
                default -> true;
            };
        }

        /** Whether the trigger supplies a damage multiplier. */
        public boolean suppliesDamageMultiplier() {
            return switch (this) {
                case DAMAGE_RESOLVED, KILL, PIERCE, RICOCHET, TRAIT_ACTIVATED -> true;
                default -> false;
            };
        }

        /** Whether the trigger supplies a damage value. */
        public boolean suppliesDamage() {
            return switch (this) {
                case DAMAGE_RESOLVED, KILL, PIERCE, RICOCHET, TRAIT_ACTIVATED, HIT, HEADSHOT, TORSOSHOT, LEGSHOT, INCOMING_DAMAGE, DAMAGED -> true;
                default -> false;
            };
        }

        public static @Nullable Trigger parse(@Nullable String raw) {
            if (raw == null) return null;
            try {
                return Trigger.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public enum ResetSignal {
        MISS,
        RELOAD,
        DRAW,
        AIM_STOP,
        DEATH;

        public static @Nullable ResetSignal parse(@Nullable String raw) {
            if (raw == null) return null;
            try {
                return ResetSignal.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** How stacked multipliers combine. */
    public enum StackingPolicy {
        MULTIPLICATIVE,
        ADDITIVE,
        HIGHEST_ONLY,
        LOWEST_ONLY,
        FIRST_ONLY;

        private static final Map<String, StackingPolicy> ALIASES = Map.of(
            "MAX", HIGHEST_ONLY,
            "HIGHEST", HIGHEST_ONLY,
            "MIN", LOWEST_ONLY,
            "LOWEST", LOWEST_ONLY,
            "FIRST", FIRST_ONLY,
            "ADD", ADDITIVE,
            "SUM", ADDITIVE,
            "MULTIPLY", MULTIPLICATIVE,
            "PRODUCT", MULTIPLICATIVE
        );

        /** A missing value means multiplicative; an unknown name yields {@code null}. */
        public static @Nullable StackingPolicy parse(@Nullable String raw) {
            if (raw == null) return MULTIPLICATIVE;
            String normalized = normalize(raw);
            try {
                return StackingPolicy.valueOf(normalized);
            } catch (IllegalArgumentException ignored) {
                return ALIASES.get(normalized);
            }
        }

        /** Whether {@code raw} names this policy itself rather than an alias. */
        public boolean isCanonicalSpelling(@NotNull String raw) {
            return name().equals(normalize(raw));
        }

        public @NotNull String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static @NotNull String spellings() {
            List<String> names = new ArrayList<>();
            for (StackingPolicy policy : values()) names.add(policy.id());
            // Aliases follow the policy ids, sorted.
            ALIASES.keySet().stream()
                .sorted()
                .map(alias -> alias.toLowerCase(Locale.ROOT))
                .forEach(names::add);
            return String.join(", ", names);
        }

        private static @NotNull String normalize(@NotNull String raw) {
            return raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        }

        /**
         * Folds one more stack's value into the running multiplier. The first contribution is
         * taken as it is.
         */
        public double combine(double running, double contribution, boolean first) {
            if (first) return contribution;
            return switch (this) {
                case MULTIPLICATIVE -> running * contribution;
                case ADDITIVE -> running + (contribution - 1.0);
                case HIGHEST_ONLY -> Math.max(running, contribution);
                case LOWEST_ONLY -> Math.min(running, contribution);
                case FIRST_ONLY -> running;
            };
        }
    }

    public enum ActionTarget {
        SELF,
        TARGET;

        public static @Nullable ActionTarget parse(@Nullable String raw) {
            if (raw == null) return null;
            try {
                return ActionTarget.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public enum VariableScope {
        MAGAZINE,
        PERMANENT;

        private static @Nullable VariableScope parse(@Nullable String raw) {
            if (raw == null) return MAGAZINE;
            try {
                return VariableScope.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** Parses a scope name, falling back to magazine scope with a warning when it is unknown. */
    private static @NotNull VariableScope scopeOrMagazine(
        @Nullable String raw,
        @NotNull String owner,
        @NotNull String ruleId,
        @NotNull String variable,
        boolean prefix
    ) {
        VariableScope scope = VariableScope.parse(raw);
        if (scope != null) return scope;
        if (prefix) {
            LOGGER.warn("[{}] combat rule '{}' variable '{}' begins with '{}', which is not a scope name; "
                + "the prefix is dropped and what remains is read as magazine-scoped. Expected one of {}.",
                owner, ruleId, variable, raw, names(VariableScope.values()));
        } else {
            LOGGER.warn("[{}] combat rule '{}' variable '{}' has unknown scope '{}', using magazine; "
                    + "expected one of {}",
                owner, ruleId, variable, raw, names(VariableScope.values()));
        }
        return VariableScope.MAGAZINE;
    }

    public enum VariableOperation {
        ADD,
        SET,
        MAX,
        MIN;

        private static @Nullable VariableOperation parse(@Nullable String raw) {
            if (raw == null) return ADD;
            try {
                return VariableOperation.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public record VariableRef(@NotNull VariableScope scope, @NotNull String name) {
        private static @Nullable VariableRef parse(
            @NotNull String declared,
            @NotNull JsonObject json,
            @NotNull String owner,
            @NotNull String ruleId
        ) {
            String name = declared.trim();
            VariableScope scope = scopeOrMagazine(
                stringOrNull(json, "scope"), owner, ruleId, name, false);
            int separator = name.indexOf('.');
            if (separator > 0) {
                scope = scopeOrMagazine(name.substring(0, separator), owner, ruleId, name, true);
                name = name.substring(separator + 1);
            }
            return name.isBlank() ? null : new VariableRef(scope, name);
        }
    }

    /**
     * One resource-pool clause. Its pool index is resolved lazily and resolved again whenever the
     * pools' generation changes.
     */
    public static final class ResourceCondition {
        private final ResourceLocation pool;
        private final @Nullable Double min;
        private final @Nullable Double max;
        private volatile long resolvedGeneration = -1L;
        private volatile int index = -1;

        private ResourceCondition(@NotNull ResourceLocation pool, @Nullable Double min, @Nullable Double max) {
            this.pool = pool;
            this.min = min;
            this.max = max;
        }

        public @NotNull ResourceLocation pool() {
            return pool;
        }

        public @Nullable Double min() {
            return min;
        }

        public @Nullable Double max() {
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

        /** Applies only the bounds this clause declared. */
        public boolean matches(double value) {
            return (min == null || value >= min) && (max == null || value <= max);
        }
    }

    private static @NotNull List<ResourceCondition> parseResourceConditions(@Nullable JsonElement declared) {
        if (declared == null || !declared.isJsonObject()) return List.of();
        List<ResourceCondition> result = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
            ResourceLocation pool = ResourceLocation.m_135820_(entry.getKey());
            if (pool == null) continue;
            if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber()) {
                result.add(new ResourceCondition(pool, entry.getValue().getAsDouble(), null));
                continue;
            }
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject json = entry.getValue().getAsJsonObject();
            result.add(new ResourceCondition(pool, Conditions.optionalDouble(json, "min"), Conditions.optionalDouble(json, "max")));
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    public record VariableCondition(
        @NotNull VariableRef variable,
        @Nullable Double min,
        @Nullable Double max,
        @Nullable Double equals
    ) {
        public boolean matches(double value) {
            return (min == null || value >= min) && (max == null || value <= max)
                && (equals == null || Double.compare(value, equals) == 0);
        }

        public @Nullable Double min() { return min; }
        public @Nullable Double max() { return max; }
        public @Nullable Double equals() { return equals; }
    }

}
