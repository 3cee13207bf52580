package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public enum PBEventCombatRules {
    ;

    public enum ResetSignal {
        MISS, RELOAD, DRAW, AIM_STOP, DEATH;

        @Nullable
        public static ResetSignal parse(@Nullable String s) {
            if (s == null) return null;
            try {
                return ResetSignal.valueOf(s.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public static final String JSON_KEY = "combatRules";
    public static final int MAX_EVENT_WINDOW_TICKS = 20 * 60;
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Map<Item, List<Rule>> RULES = new ConcurrentHashMap<>();
    private static final AtomicLong GENERATION = new AtomicLong();
    private static volatile int synergyGates;
    private static volatile double nearbyRadiusDemand;
    private static volatile int stowedRules;
    /** How many registered rules demand the world. Kept at registration, not recomputed per lookup. */
    private static volatile int worldRules;
    private static volatile int worldPositionRules;
    private static volatile int penetratedBlockRules;
    private static volatile int cascadeRules;

    // ======================== query ========================

    @NotNull
    public static List<Rule> get(@Nullable Item item) {
        if (item == null) return List.of();
        List<Rule> rules = RULES.get(item);
        return rules == null ? List.of() : rules;
    }

    @NotNull
    public static List<Rule> allRules() {
        return RULES.values().stream().flatMap(List::stream).toList();
    }

    // ======================== registration ========================

    public static void register(@Nullable Item item, @Nullable List<Rule> rules) {
        if (item == null || rules == null) return;
        if (rules.isEmpty()) {
            if (RULES.remove(item) != null) {
                GENERATION.incrementAndGet();
                recountSynergyGates();
                recountNearbyDemand();
                recountStowedRules();
                recountWorldDemand();
                recountCascadeRules();
            }
        } else {
            RULES.put(item, List.copyOf(rules));
            GENERATION.incrementAndGet();
            recountSynergyGates();
            recountNearbyDemand();
            recountStowedRules();
            recountWorldDemand();
            recountCascadeRules();
        }
    }

    /**
     * Whether any registered rule carries a {@code whenTraits} gate. A count kept at
     * registration, so asking is a single field read.
     */
    public static boolean hasSynergyGates() {
        return synergyGates > 0;
    }

    private static void recountSynergyGates() {
        int count = 0;
        for (List<Rule> rules : RULES.values()) {
            for (Rule rule : rules) {
                if (rule.hasSynergy()) count++;
            }
        }
        synergyGates = count;
    }

    /**
     * The widest nearby radius any registered rule asks for, or 0 when none do.
     * Kept at registration, not recomputed per call.
     */
    public static double nearbyRadiusDemand() {
        return nearbyRadiusDemand;
    }

    /**
     * Whether any registered rule opts into firing while the weapon is stowed. A
     * registration-time count, so asking is a field read.
     */
    public static boolean hasStowedRules() {
        return stowedRules > 0;
    }

    private static void recountStowedRules() {
        int count = 0;
        for (List<Rule> rules : RULES.values()) {
            for (Rule rule : rules) {
                if (rule.runsWhileStowed()) count++;
            }
        }
        stowedRules = count;
    }

    private static void recountNearbyDemand() {
        double radius = 0;
        for (List<Rule> rules : RULES.values()) {
            for (Rule rule : rules) radius = Math.max(radius, rule.demandedNearbyRadius());
        }
        nearbyRadiusDemand = radius;
    }

    /** Whether any registered rule answers activations. A registration-time count. */
    public static boolean hasCascadeRules() {
        return cascadeRules > 0;
    }

    private static void recountCascadeRules() {
        int count = 0;
        for (List<Rule> rules : RULES.values()) {
            for (Rule rule : rules) {
                if (rule.answersActivations()) count++;
            }
        }
        cascadeRules = count;
    }

    /** Whether any registered rule reads the world. A registration-time count. */
    public static boolean hasWorldRules() {
        return worldRules > 0;
    }

    /** Whether any registered rule reads the world at a position. A registration-time count. */
    public static boolean hasWorldPositionRules() {
        return worldPositionRules > 0;
    }

    /** Whether any registered rule reads the block a shot penetrated. A registration-time count. */
    public static boolean hasPenetratedBlockRules() {
        return penetratedBlockRules > 0;
    }

    private static void recountWorldDemand() {
        int world = 0;
        int stopped = 0;
        int penetrated = 0;
        for (List<Rule> rules : RULES.values()) {
            for (Rule rule : rules) {
                if (rule.demandsWorld()) world++;
                if (rule.demandsWorldPosition()) stopped++;
                if (rule.demandsPenetratedBlock()) penetrated++;
            }
        }
        worldRules = world;
        worldPositionRules = stopped;
        penetratedBlockRules = penetrated;
    }

    public static long generation() {
        return GENERATION.get();
    }

    // ======================== parsing ========================

    @NotNull
    public static List<Rule> parse(@Nullable JsonObject root, @Nullable String sourceLabel) {
        if (root == null || !root.has(JSON_KEY)) return List.of();
        String label = (sourceLabel == null || sourceLabel.isBlank()) ? "unnamed" : sourceLabel;
        return parseRules(root.get(JSON_KEY), label);
    }

    @NotNull
    public static List<Rule> parseRules(@Nullable JsonElement raw, @Nullable String sourceLabel) {
        if (raw == null || raw.isJsonNull()) return List.of();
        String label = (sourceLabel == null || sourceLabel.isBlank()) ? "unnamed" : sourceLabel;

        if (!raw.isJsonArray()) {
            LOGGER.warn("[{}] combat rules must be an array, ignoring: {}", label, raw);
            return List.of();
        }
        List<Rule> rules = new ArrayList<>();
        int index = 0;
        for (JsonElement e : raw.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                LOGGER.warn("[{}] '{}' entries must be objects, ignoring: {}", label, JSON_KEY, e);
                continue;
            }
            Rule rule = parseRule(label, e.getAsJsonObject(), index++);
            if (rule != null) rules.add(rule);
        }
        return rules.isEmpty() ? List.of() : Collections.unmodifiableList(rules);
    }

    /** Parses a bare conditions block. */
    @Nullable
    public static Conditions parseConditions(@NotNull JsonObject json, @NotNull String label, @NotNull String context) {
        return Conditions.parse(json, label, context);
    }

    // ---------- resolution ----------

    public static void resolveAll() {
        int rules = 0, attrs = 0, mobs = 0, sounds = 0, unresolved = 0;
        for (List<Rule> list : RULES.values()) {
            rules += list.size();
            for (Rule rule : list) {
                Effect e = rule.effect();
                for (AttributeEffect a : e.attributes()) {
                    attrs++;
                    if (a.attribute() == null) unresolved++;
                }
                for (MobEffectGrant mobEffect : e.mobEffects()) {
                    mobs++;
                    if (mobEffect.effect() == null) unresolved++;
                }
                for (SoundCue cue : e.sounds().values()) {
                    sounds++;
                    if (cue.sound() == null) unresolved++;
                }
            }
        }
        if (rules > 0) {
            LOGGER.info("[PBEventCombatRules] {} rule(s), {} temporary attribute effect(s), "
                    + "{} mob effect(s), {} sound cue(s), {} unresolved", rules, attrs, mobs, sounds, unresolved);
        }
    }

    // ======================== internal ========================

    /** A breaker that can never fire on its trigger is warned about instead of staying silent. */
    private static @Nullable void warnInertBreakers(@NotNull String label, @NotNull String ruleId, @NotNull Trigger trigger, @NotNull PBEventRuleBreakers.RuleBreakers stops) {
        if (stops.isEmpty()) return;
        for (PBEventRuleBreakers.Key<?> stop : stops.declared()) {
            final String needs;
            switch (stop.requires()) {
                case TARGET -> needs = trigger.suppliesTarget() ? null : "a trigger that names what was struck";
                case KILL   -> needs = trigger == Trigger.KILL ? null : "the 'kill' trigger";
                case NOTHING -> needs = null;
                default -> throw new IncompatibleClassChangeError();
            }
            if (needs != null) {
                LOGGER.warn("[{}] combat rule '{}' declares '{}' on the '{}' trigger, which does not supply {} "
                        + "— the breaker will never fire. The rest of the rule still applies.",
                    label, ruleId, stop.id(), trigger.name().toLowerCase(Locale.ROOT), needs);
            }
        }
    }

    @Nullable
    private static Rule parseRule(@NotNull String label, @NotNull JsonObject json, int index) {
        String triggerStr = stringOrNull(json, "trigger");
        Trigger trigger = Trigger.parse(triggerStr);
        if (trigger == null) {
            LOGGER.warn("[{}] combat rule {} has unknown or missing trigger '{}', ignoring",
                label, index, triggerStr);
            return null;
        }

        String id = valueOr(json, "id", "rule_" + index);

        Conditions conditions;
        if (json.has("conditions") && json.get("conditions").isJsonObject()) {
            conditions = Conditions.parse(json.getAsJsonObject("conditions"), label, id);
            if (conditions == null) return null;
        } else {
            conditions = Conditions.ANY;
        }

        JsonObject effectsJson = json.has("effects") && json.get("effects").isJsonObject()
            ? json.getAsJsonObject("effects") : new JsonObject();
        Effect effect = parseEffect(label, id, effectsJson, conditions);
        if (effect.isEmpty()) {
            LOGGER.warn("[{}] combat rule '{}' has no supported effects, ignoring", label, id);
            return null;
        }

        Set<ResetSignal> resetOn = parseResetSignals(json.get("resetOn"), label, id);
        boolean whenSelected = booleanOr(json, "whenSelected", false);
        ChanceGate chance = ChanceGate.parse(json.get("chance"));
        int cooldownTicks = Math.max(0, intOr(json, "cooldownTicks", 0));
        int priority = intOr(json, "priority", 0);

        String stackingRaw = stringOrNull(json, "stacking");
        StackingPolicy stacking = StackingPolicy.parse(stackingRaw);
        if (stackingRaw != null && stacking == null) {
            LOGGER.warn("[{}] combat rule '{}' has unknown stacking '{}', ignoring the rule. Expected one of {}",
                    label, id, stackingRaw, StackingPolicy.spellings());
            return null;
        }
        if (stackingRaw != null && !stacking.isCanonicalSpelling(stackingRaw)) {
            LOGGER.warn("[{}] combat rule '{}' spells its stacking '{}'; that is read as '{}', which is the spelling to write",
                    label, id, stackingRaw, stacking.id());
        }

        String abilityRaw = stringOrNull(json, "ability");
        ResourceLocation ability = abilityRaw == null ? null : ResourceLocation.m_135820_(abilityRaw);
        if (abilityRaw != null && ability == null) {
            LOGGER.warn("[{}] combat rule '{}' has an unreadable ability id '{}', ignoring the rule", label, id, abilityRaw);
            return null;
        }

        String stackGroupRaw = stringOrNull(json, "stackGroup");
        String stackGroup = stackGroupRaw == null || stackGroupRaw.isBlank() ? null : stackGroupRaw.trim();
        double stackGroupCap = parseStackGroupCap(label, id, json);
        if (Double.isNaN(stackGroupCap)) return null;

        String cooldownGroupRaw = stringOrNull(json, "cooldownGroup");
        String cooldownGroup = cooldownGroupRaw == null || cooldownGroupRaw.isBlank()
            ? null : TraitSelector.normalize(cooldownGroupRaw);

        TraitSynergy synergy = TraitSynergy.parse(json.get("whenTraits"), label, id);
        if (synergy == null) return null;

        TraitSelector source = TraitSelector.parse(json.get("source"), label, "source");
        if (!source.isEmpty() && trigger != Trigger.TRAIT_ACTIVATED) {
            LOGGER.warn("[{}] combat rule '{}' declares source on the '{}' trigger, which does not answer trait "
                + "activations; ignoring the rule", label, id, trigger.name().toLowerCase(Locale.ROOT));
            return null;
        }

        Set<ResourceLocation> orbKinds = parseOrbKinds(json.get("orb"), label, id);
        if (!orbKinds.isEmpty() && trigger != Trigger.ORB_PICKUP) {
            LOGGER.warn("[{}] combat rule '{}' declares orb on the '{}' trigger, which does not answer orb "
                + "collections; ignoring the rule", label, id, trigger.name().toLowerCase(Locale.ROOT));
            return null;
        }

        StowedMode whileStowed = StowedMode.parse(json.get("whileStowed"), label, id);
        if (whileStowed == null) return null;
        if (cooldownGroup != null && whileStowed == StowedMode.ONLY) {
            LOGGER.warn("[{}] combat rule '{}' declares cooldownGroup '{}' but only runs stowed, where groups do "
                + "not apply; it will behave as a plain cooldown", label, id, cooldownGroup);
        }
        if (whileStowed != StowedMode.NEVER && !trigger.canRunStowed()) {
            LOGGER.warn("[{}] combat rule '{}' declares whileStowed on the '{}' trigger, which only fires for the "
                + "weapon in hand; ignoring the rule", label, id, trigger.name().toLowerCase(Locale.ROOT));
            return null;
        }

        // A multiplier bound on a trigger that does not resolve the multiplier is refused.
        if (conditions.declaresDamageMultiplier() && !trigger.suppliesDamageMultiplier()) {
            LOGGER.warn("[{}] combat rule '{}' declares a damage-multiplier bound on the '{}' trigger, "
                + "where the shot's multiplier is not resolved; ignoring the rule. It is answerable on "
                + "damage_resolved, kill, pierce and ricochet",
                label, id, trigger.name().toLowerCase(Locale.ROOT));
            return null;
        }

        // Damage conditions on a trigger that supplies no damage are refused.
        if (conditions.declaresDamage() && !trigger.suppliesDamage()) {
            LOGGER.warn("[{}] combat rule '{}' declares damage conditions on the '{}' trigger, which is handed "
                + "no damage snapshot to read; the block can never match, so the rule is ignored. Damage "
                + "conditions are answerable on hit and the region triggers, pierce, ricochet, "
                + "incoming_damage, damaged, damage_resolved and kill",
                label, id, trigger.name().toLowerCase(Locale.ROOT));
            return null;
        }

        // Breakers that can never fire on this trigger are warned about; the rule is kept.
        warnInertBreakers(label, id, trigger, effect.ruleBreakers());

        return new Rule(label, id, index, trigger, conditions, ConditionProgram.compile(conditions), effect,
            resetOn, whenSelected, chance, cooldownTicks, priority,
            stacking == null ? StackingPolicy.MULTIPLICATIVE : stacking,
            stackGroup, stackGroupCap, cooldownGroup, synergy, ability, source, orbKinds, whileStowed);
    }

    /**
     * Reads {@code orb}: one id or an array of them. Ids are only parsed here, not
     * checked against any registry.
     */
    @NotNull
    private static Set<ResourceLocation> parseOrbKinds(@Nullable JsonElement raw, @NotNull String label, @NotNull String id) {
        if (raw == null || raw.isJsonNull()) return Set.of();
        List<JsonElement> readable = new ArrayList<>();
        if (raw.isJsonArray()) {
            raw.getAsJsonArray().forEach(readable::add);
        } else {
            readable.add(raw);
        }
        Set<ResourceLocation> kinds = new LinkedHashSet<>();
        for (JsonElement entry : readable) {
            if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) {
                ResourceLocation kind = ResourceLocation.m_135820_(entry.getAsString().trim());
                if (kind == null) {
                    LOGGER.warn("[{}] combat rule '{}' has an unreadable orb kind '{}'", label, id, entry.getAsString());
                } else {
                    kinds.add(kind);
                }
            } else {
                LOGGER.warn("[{}] combat rule '{}' has an orb kind that is not a string", label, id);
            }
        }
        return kinds.isEmpty() ? Set.of() : Set.copyOf(kinds);
    }

    /**
     * Reads {@code stackGroupCap}: the ceiling on the group's combined
     * magnitude. Absent means unbounded. {@link Double#NaN} tells the caller
     * to drop the rule.
     */
    private static double parseStackGroupCap(@NotNull String label, @NotNull String id, @NotNull JsonObject json) {
        JsonElement raw = json.get("stackGroupCap");
        if (raw == null || raw.isJsonNull()) return Double.POSITIVE_INFINITY;
        if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isNumber()) {
            LOGGER.warn("[{}] combat rule '{}' has a non-numeric stackGroupCap, ignoring the rule", label, id);
            return Double.NaN;
        }
        double cap = raw.getAsDouble();
        if (!Double.isFinite(cap) || cap <= 0) {
            LOGGER.warn("[{}] combat rule '{}' has stackGroupCap {}, which must be a positive number, ignoring the rule",
                label, id, cap);
            return Double.NaN;
        }
        return cap;
    }
}
