/*
 * Reads the "combatRules" JSON of a weapon or player source into immutable Rule records, keeps
 * them per Item in a concurrent registry, and supplies the snapshot and condition types that
 * decide at run time whether a rule fires. parseRule reads a trigger, a Conditions tree, an Effect
 * and gating fields, and drops the whole rule with a warning on any fatal mistake. register stores
 * a rule list, bumps a generation counter and recounts several volatile demand totals, so hot
 * paths can answer with one field read. Matching uses Evaluation, an immutable bundle of shot,
 * player, target, world, damage and event-window facts; it is built up through its with* copy
 * methods and handed to each condition record's matches method. Registry lookups for sounds,
 * attributes, mob effects and resource-pool slots wait until first use and are then cached.
 */
package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.essence.EssenceFlight;
import org.bridatro.pointblankevents.expr.Expression;
import org.bridatro.pointblankevents.expr.ExpressionException;
import org.bridatro.pointblankevents.expr.Expressions;
import org.bridatro.pointblankevents.pickup.OrbDrop;
import org.bridatro.pointblankevents.util.BulletTint;
import org.bridatro.pointblankevents.util.GunOverlay;
import org.bridatro.pointblankevents.util.GunTexture;
import org.bridatro.pointblankevents.util.ShippedSkins;
import org.slf4j.Logger;

/** Shared combat-event rules for Point Blank events, both weapon-scoped and player-scoped. */
public enum PBEventCombatRules {
    /**
     * No constants are declared, so the type can never be instantiated. It serves only as a holder
     * for the static registry, the parsers and the nested types.
     */
    ;

    /**
     * Events a rule may list in its resetOn member; parseResetSignals collects them into an
     * EnumSet stored on the rule.
     */
    public enum ResetSignal {
        MISS, RELOAD, DRAW, AIM_STOP, DEATH;

        /**
         * Returns null for null or unrecognised text. Matching ignores case and surrounding space
         * and treats hyphens as underscores, so " aim-stop " reads as AIM_STOP.
         */
        @Nullable
        public static ResetSignal parse(@Nullable String s) {
            if (s == null) return null;
            try {
                // valueOf reports an unknown name with IllegalArgumentException; the catch turns
                // that into null, so callers only have to test for null.
                return ResetSignal.valueOf(s.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /**
     * The member of the source JSON that parse looks for; its value must be an array of rule
     * objects.
     */
    public static final String JSON_KEY = "combatRules";
    /**
     * 20 × 60 = 1200 ticks. Both EventWindow constructors and EventWindow.parse reject a
     * withinTicks outside 1 to 1200.
     */
    public static final int MAX_EVENT_WINDOW_TICKS = 20 * 60;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each item's rules, held as the immutable list register stored. ConcurrentHashMap lets get
     * run on other threads while a registration replaces an entry.
     */
    private static final Map<Item, List<Rule>> RULES = new ConcurrentHashMap<>();
    /**
     * Rises by one on every change register makes, including a replacement with identical rules;
     * generation() exposes it so a caller can tell that a value it stored is stale.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * This counter and the ones below are written only by the recount methods after a registration
     * change. volatile makes the new totals visible to readers on other threads without locking.
     */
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
        // A null item and an item without an entry both give the shared empty list, so callers
        // never see null. Otherwise the stored list is returned as it is, and it is already
        // unmodifiable.
        if (item == null) return List.of();
        List<Rule> rules = RULES.get(item);
        return rules == null ? List.of() : rules;
    }

    @NotNull
    public static List<Rule> allRules() {
        // Builds a new unmodifiable list of every rule on every item. Order follows the map's
        // iteration order, not the order of registration, and each call walks the whole map.
        return RULES.values().stream().flatMap(List::stream).toList();
    }

    // ======================== registration ========================

    public static void register(@Nullable Item item, @Nullable List<Rule> rules) {
        // A null item or a null list is ignored and leaves the generation untouched.
        if (item == null || rules == null) return;
        // An empty list unregisters the item. The generation moves and the totals are recounted
        // only when an entry was actually removed, so clearing an item that has no rules changes
        // nothing.
        if (rules.isEmpty()) {
            if (RULES.remove(item) != null) {
                GENERATION.incrementAndGet();
                // Every recount rescans all rules of all items, so one registration costs time in
                // proportion to everything registered.
                recountSynergyGates();
                recountNearbyDemand();
                recountStowedRules();
                recountWorldDemand();
                recountCascadeRules();
            }
        } else {
            // List.copyOf detaches the stored list from the caller's list. It throws on a null
            // element before the map is touched.
            RULES.put(item, List.copyOf(rules));
            // Replacing an entry always bumps the generation, even when the new rules equal the
            // old ones.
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
        // Counts rules whose synergy is anything but TraitSynergy.ALWAYS, which is the test
        // Rule.hasSynergy applies.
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
        // Counts rules whose whileStowed is ALSO or ONLY; rules set to NEVER do not count.
        int count = 0;
        for (List<Rule> rules : RULES.values()) {
            for (Rule rule : rules) {
                if (rule.runsWhileStowed()) count++;
            }
        }
        stowedRules = count;
    }

    private static void recountNearbyDemand() {
        // Starts at 0, so with no rule asking for nearby entities the demand stays 0. Example:
        // rules demanding 8 and 24 give 24, the one radius wide enough for both.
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
        // Only TRAIT_ACTIVATED rules count, matching Rule.answersActivations.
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
        // One pass fills all three totals. Each rule's demand methods already descend into nested
        // condition groups, so a demand inside an anyOf branch counts too.
        int world = 0;
        int positional = 0;
        int penetrated = 0;
        for (List<Rule> rules : RULES.values()) {
            for (Rule rule : rules) {
                // A rule counts once per demand, however many of its branches declare it.
                if (rule.demandsWorld()) world++;
                if (rule.demandsWorldPosition()) positional++;
                if (rule.demandsPenetratedBlock()) penetrated++;
            }
        }
        worldRules = world;
        worldPositionRules = positional;
        penetratedBlockRules = penetrated;
    }

    public static long generation() {
        // Reads the counter that register bumps; comparing two reads tells a caller whether any
        // registration happened between them.
        return GENERATION.get();
    }

    // ======================== parsing ========================

    @NotNull
    public static List<Rule> parse(@Nullable JsonObject root, @Nullable String sourceLabel) {
        // A null root, or a root without the combatRules member, yields the shared empty list
        // without a warning. A null or blank label becomes "unnamed" so log lines always name a
        // source.
        if (root == null || !root.has(JSON_KEY)) return List.of();
        String label = (sourceLabel == null || sourceLabel.isBlank()) ? "unnamed" : sourceLabel;
        // Only the value under JSON_KEY is handed on; no other member of root is read here.
        return parseRules(root.get(JSON_KEY), label);
    }

    @NotNull
    public static List<Rule> parseRules(@Nullable JsonElement raw, @Nullable String sourceLabel) {
        // An absent or JSON-null value means no rules and is not logged.
        if (raw == null || raw.isJsonNull()) return List.of();
        String label = (sourceLabel == null || sourceLabel.isBlank()) ? "unnamed" : sourceLabel;

        // Any other non-array shape, such as a single rule object, is rejected as a whole with one
        // warning.
        if (!raw.isJsonArray()) {
            LOGGER.warn("[{}] combat rules must be an array, ignoring: {}", label, raw);
            return List.of();
        }
        List<Rule> rules = new ArrayList<>();
        // Counts only object entries. Example: for [ {..}, 5, {..} ] the number is skipped with a
        // warning and the two objects get indices 0 and 1, so their default ids are rule_0 and
        // rule_1.
        int index = 0;
        for (JsonElement e : raw.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                LOGGER.warn("[{}] '{}' entries must be objects, ignoring: {}", label, JSON_KEY, e);
                continue;
            }
            // The index advances before parseRule runs, so a rejected rule still uses up its index
            // and the default ids of later rules do not shift.
            Rule rule = parseRule(label, e.getAsJsonObject(), index++);
            if (rule != null) rules.add(rule);
        }
        // Wraps the fresh local list read-only; no other reference to it escapes, so the result
        // cannot change afterwards.
        return rules.isEmpty() ? List.of() : Collections.unmodifiableList(rules);
    }

    /** Parses a bare conditions block. */
    @Nullable
    public static Conditions parseConditions(@NotNull JsonObject json, @NotNull String label, @NotNull String context) {
        // Parsing starts at group depth 0, so a block parsed here may nest groups as deeply as a
        // rule's own conditions block.
        return Conditions.parse(json, label, context);
    }

    // ---------- resolution ----------

    public static void resolveAll() {
        // Counts the rules and their registry-backed references. Each accessor called below
        // performs its deferred registry lookup on first use and logs a reference that names
        // nothing, so this pass also surfaces every unknown id at once.
        int rules = 0, attrs = 0, mobs = 0, sounds = 0, unresolved = 0;
        for (List<Rule> list : RULES.values()) {
            // Every stored rule is counted, including rules with no registry references at all.
            rules += list.size();
            for (Rule rule : list) {
                Effect e = rule.effect();
                for (AttributeEffect a : e.attributes()) {
                    attrs++;
                    // attribute() resolves the id the first time and caches the outcome, so this
                    // loop also primes every later call.
                    if (a.attribute() == null) unresolved++;
                }
                for (MobEffectGrant mobEffect : e.mobEffects()) {
                    mobs++;
                    // effect() works the same way for mob effects: one lookup, a warning if
                    // unknown, then the cached value.
                    if (mobEffect.effect() == null) unresolved++;
                }
                for (SoundCue cue : e.sounds().values()) {
                    sounds++;
                    // values() lists only the cue slots that were declared, so absent cues are
                    // neither counted nor resolved.
                    if (cue.sound() == null) unresolved++;
                }
            }
        }
        // Nothing is logged when no rules are registered.
        if (rules > 0) {
            LOGGER.info("[PBEventCombatRules] {} rule(s), {} temporary attribute effect(s), "
                    + "{} mob effect(s), {} sound cue(s), {} unresolved", rules, attrs, mobs, sounds, unresolved);
        }
    }

    // ======================== internal ========================

    /** A breaker that can never fire on its trigger is warned about instead of staying silent. */
    private static void warnInertBreakers(@NotNull String label, @NotNull String ruleId, @NotNull Trigger trigger, @NotNull PBEventRuleBreakers.RuleBreakers breakers) {
        // Rules without breakers are skipped before any key is examined.
        if (breakers.isEmpty()) return;
        for (PBEventRuleBreakers.Key<?> key : breakers.declared()) {
            final String needs;
            // Each declared key states what its trigger must supply. TARGET is satisfied by any
            // trigger for which suppliesTarget is true.
            switch (key.requires()) {
                case TARGET -> needs = trigger.suppliesTarget() ? null : "a trigger that names what was struck";
                // KILL is met only by the kill trigger itself, not by the other triggers that also
                // carry a target.
                case KILL   -> needs = trigger == Trigger.KILL ? null : "the 'kill' trigger";
                case NOTHING -> needs = null;
                // Any requirement not listed above throws an error instead of passing unchecked.
                default -> throw new IncompatibleClassChangeError();
            }
            // A breaker that can never fire is only reported; the rule is still returned by
            // parseRule.
            if (needs != null) {
                LOGGER.warn("[{}] combat rule '{}' declares '{}' on the '{}' trigger, which does not supply {} "
                        + "— the breaker will never fire. The rest of the rule still applies.",
                    label, ruleId, key.id(), trigger.name().toLowerCase(Locale.ROOT), needs);
            }
        }
    }

    @Nullable
    private static Rule parseRule(@NotNull String label, @NotNull JsonObject json, int index) {
        // The trigger is read first because several later checks depend on it. A rule without a
        // usable trigger is refused before its id is read, so the warning names it by index.
        String triggerStr = stringOrNull(json, "trigger");
        Trigger trigger = Trigger.parse(triggerStr);
        if (trigger == null) {
            // The logged value is the raw text, or null when the trigger member is absent or not a
            // primitive.
            LOGGER.warn("[{}] combat rule {} has unknown or missing trigger '{}', ignoring",
                label, index, triggerStr);
            return null;
        }

        // An absent, non-primitive or blank id becomes rule_<index>. Because stringOrNull returns
        // any primitive as text, a numeric id such as 7 becomes "7".
        String id = valueOr(json, "id", "rule_" + index);

        Conditions conditions;
        // A conditions member that is absent or is not an object, such as an array, is treated as
        // no conditions at all rather than refused.
        if (json.has("conditions") && json.get("conditions").isJsonObject()) {
            conditions = Conditions.parse(json.getAsJsonObject("conditions"), label, id);
            // Conditions.parse has already logged the reason; null drops the rule.
            if (conditions == null) return null;
        } else {
            conditions = Conditions.ANY;
        }

        // An absent or non-object effects member is read as an empty object, so parseEffect still
        // runs and the emptiness check below decides.
        JsonObject effectsJson = json.has("effects") && json.get("effects").isJsonObject()
            ? json.getAsJsonObject("effects") : new JsonObject();
        Effect effect = parseEffect(label, id, effectsJson, conditions);
        // Effect.isEmpty lists the fields that count. durationTicks, maxStacks, gainStacks and
        // resetStacks alone do not make a rule worth keeping.
        if (effect.isEmpty()) {
            LOGGER.warn("[{}] combat rule '{}' has no supported effects, ignoring", label, id);
            return null;
        }

        // Unknown reset names are dropped one at a time with a warning; they never refuse the
        // rule.
        Set<ResetSignal> resetOn = parseResetSignals(json.get("resetOn"), label, id);
        boolean whenSelected = booleanOr(json, "whenSelected", false);
        // An absent or null chance, and any value that is neither a number nor an object, means
        // the rule always passes its chance gate.
        ChanceGate chance = ChanceGate.parse(json.get("chance"));
        // A negative cooldown is read as no cooldown.
        int cooldownTicks = Math.max(0, intOr(json, "cooldownTicks", 0));
        int priority = intOr(json, "priority", 0);

        String stackingRaw = stringOrNull(json, "stacking");
        // StackingPolicy.parse turns an absent value into MULTIPLICATIVE, so null here can only
        // mean text that matches no policy or alias.
        StackingPolicy stacking = StackingPolicy.parse(stackingRaw);
        if (stackingRaw != null && stacking == null) {
            // The message lists every accepted spelling, built by spellings().
            LOGGER.warn("[{}] combat rule '{}' has unknown stacking '{}', ignoring the rule. Expected one of {}",
                    label, id, stackingRaw, StackingPolicy.spellings());
            return null;
        }
        // Aliases are accepted but reported. Example: "max" parses to HIGHEST_ONLY, whose
        // canonical spelling is "highest_only", so this warns; "highest-only" normalises to the
        // policy name itself and does not.
        if (stackingRaw != null && !stacking.isCanonicalSpelling(stackingRaw)) {
            LOGGER.warn("[{}] combat rule '{}' spells its stacking '{}'; that is read as '{}', which is the spelling to write",
                    label, id, stackingRaw, stacking.id());
        }

        String abilityRaw = stringOrNull(json, "ability");
        // A present but unparseable ability id refuses the rule rather than leaving it without an
        // ability.
        ResourceLocation ability = abilityRaw == null ? null : ResourceLocation.m_135820_(abilityRaw);
        if (abilityRaw != null && ability == null) {
            LOGGER.warn("[{}] combat rule '{}' has an unreadable ability id '{}', ignoring the rule", label, id, abilityRaw);
            return null;
        }

        String stackGroupRaw = stringOrNull(json, "stackGroup");
        // A blank group counts as none, and a named one is trimmed. Rule.damageGroup then falls
        // back to the rule's own key for ungrouped rules.
        String stackGroup = stackGroupRaw == null || stackGroupRaw.isBlank() ? null : stackGroupRaw.trim();
        double stackGroupCap = parseStackGroupCap(label, id, json);
        // parseStackGroupCap returns NaN only after it has logged why the rule is refused.
        if (Double.isNaN(stackGroupCap)) return null;

        String cooldownGroupRaw = stringOrNull(json, "cooldownGroup");
        // Non-blank group names pass through TraitSelector.normalize before they are stored on the
        // rule.
        String cooldownGroup = cooldownGroupRaw == null || cooldownGroupRaw.isBlank()
            ? null : TraitSelector.normalize(cooldownGroupRaw);

        // TraitSynergy.parse reports a logged failure with null, which refuses the rule.
        TraitSynergy synergy = TraitSynergy.parse(json.get("whenTraits"), label, id);
        if (synergy == null) return null;

        TraitSelector source = TraitSelector.parse(json.get("source"), label, "source");
        // A source filter is allowed only on TRAIT_ACTIVATED, the one trigger that answers
        // activations; declaring it on any other trigger refuses the rule.
        if (!source.isEmpty() && trigger != Trigger.TRAIT_ACTIVATED) {
            LOGGER.warn("[{}] combat rule '{}' declares source on the '{}' trigger, which does not answer trait "
                + "activations; ignoring the rule", label, id, trigger.name().toLowerCase(Locale.ROOT));
            return null;
        }

        // Orb kinds narrow only ORB_PICKUP; declaring them on any other trigger refuses the rule.
        // An empty set later means any orb kind, see Rule.answersOrb.
        Set<ResourceLocation> orbKinds = parseOrbKinds(json.get("orb"), label, id);
        if (!orbKinds.isEmpty() && trigger != Trigger.ORB_PICKUP) {
            LOGGER.warn("[{}] combat rule '{}' declares orb on the '{}' trigger, which does not answer orb "
                + "collections; ignoring the rule", label, id, trigger.name().toLowerCase(Locale.ROOT));
            return null;
        }

        // StowedMode.parse returns NEVER when the member is absent, and null only for an
        // unreadable value it has logged.
        StowedMode whileStowed = StowedMode.parse(json.get("whileStowed"), label, id);
        if (whileStowed == null) return null;
        // This combination is kept; only a warning is logged.
        if (cooldownGroup != null && whileStowed == StowedMode.ONLY) {
            LOGGER.warn("[{}] combat rule '{}' declares cooldownGroup '{}' but only runs stowed, where groups do "
                + "not apply; it will behave as a plain cooldown", label, id, cooldownGroup);
        }
        // ALSO and ONLY both need a trigger that canRunStowed allows: the three lifecycle triggers
        // and the two pickups.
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

        // The condition tree is compiled into a ConditionProgram once, at parse time, and the rule
        // keeps both the tree and the program.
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
        // Absent or JSON null yields the shared empty set, which answersOrb treats as accepting
        // every kind.
        if (raw == null || raw.isJsonNull()) return Set.of();
        List<JsonElement> readable = new ArrayList<>();
        if (raw.isJsonArray()) {
            // A single value and an array are both flattened into one list so the loop below
            // handles either shape.
            raw.getAsJsonArray().forEach(readable::add);
        } else {
            readable.add(raw);
        }
        // The LinkedHashSet collapses duplicates, so listing one kind twice stores it once.
        Set<ResourceLocation> kinds = new LinkedHashSet<>();
        for (JsonElement entry : readable) {
            if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) {
                // Whitespace around each id is trimmed before parsing. Bad entries are warned
                // about and skipped without refusing the rule.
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
        // Set.copyOf makes the result immutable; its iteration order is unspecified.
        return kinds.isEmpty() ? Set.of() : Set.copyOf(kinds);
    }

    /**
     * Reads {@code stackGroupCap}: the ceiling on the group's combined
     * magnitude. Absent means unbounded. {@link Double#NaN} tells the caller
     * to drop the rule.
     */
    private static double parseStackGroupCap(@NotNull String label, @NotNull String id, @NotNull JsonObject json) {
        JsonElement raw = json.get("stackGroupCap");
        // Positive infinity stands for no ceiling, so an absent cap never limits the group's
        // combined magnitude.
        if (raw == null || raw.isJsonNull()) return Double.POSITIVE_INFINITY;
        if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isNumber()) {
            LOGGER.warn("[{}] combat rule '{}' has a non-numeric stackGroupCap, ignoring the rule", label, id);
            return Double.NaN;
        }
        double cap = raw.getAsDouble();
        // Zero and negative caps are refused along with non-finite ones; for example 0 or -2 both
        // drop the rule.
        if (!Double.isFinite(cap) || cap <= 0) {
            LOGGER.warn("[{}] combat rule '{}' has stackGroupCap {}, which must be a positive number, ignoring the rule",
                label, id, cap);
            return Double.NaN;
        }
        return cap;
    }

    /**
     * How a VariableMutation changes its variable with the evaluated value.
     */
    public enum VariableOperation {
        ADD,
        SET,
        MAX,
        MIN;

        private static @Nullable VariableOperation parse(@Nullable String raw) {
            // An absent operation defaults to ADD. Case and surrounding space are ignored, but
            // hyphens are not turned into underscores here.
            if (raw == null) {
                return ADD;
            }
            try {
                return VariableOperation.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /**
     * A variable name paired with the scope it lives in.
     */
    public record VariableRef(@NotNull VariableScope scope, @NotNull String name) {
        private static @Nullable VariableRef parse(
            @NotNull String declared,
            @NotNull JsonObject json,
            @NotNull String owner,
            @NotNull String ruleId
        ) {
            // The declared key is trimmed before any scope prefix is looked for.
            String name = declared.trim();
            // The object's own "scope" member is read first; when it is absent,
            // VariableScope.parse gives MAGAZINE with no warning.
            VariableScope scope = scopeOrMagazine(
                stringOrNull(json, "scope"), owner, ruleId, name, false);
            // A dotted prefix overrides the scope member. Example: "permanent.kills" gives
            // PERMANENT and the name "kills"; "foo.bar" warns, falls back to MAGAZINE and keeps
            // "bar".
            int separator = name.indexOf('.');
            // A dot at position 0 is not a prefix, so ".x" keeps its leading dot as part of the
            // name.
            if (separator > 0) {
                scope = scopeOrMagazine(name.substring(0, separator), owner, ruleId, name, true);
                // Only the first dot splits, so "permanent.a.b" has the name "a.b".
                name = name.substring(separator + 1);
            }
            // Null reports a name left empty, as with "permanent."; callers log it and skip the
            // entry.
            return name.isBlank() ? null : new VariableRef(scope, name);
        }
    }

    /**
     * One parsed entry of an effect's variables block: which variable, how it changes, and the
     * expression for the value.
     */
    public record VariableMutation(
            VariableRef variable,
            VariableOperation operation,
            Expression value
    ) {
    }

    /* A change to one of the declared resource pools. The pool's index is cached against the pool
    registration generation and looked up again whenever that generation changes.*/
    public static final class ResourceChange {
        /**
         * The pool's id as declared in resourceChanges; resolving it to a slot waits until index()
         * is first called.
         */
        private final ResourceLocation pool;
        private final Expression amount;
        /**
         * True when the declaring object had a "set" member, meaning the amount replaces the
         * pool's value instead of adding to it.
         */
        private final boolean set;
        // Cached pool slot and the registry generation it was resolved against.
        private volatile long resolvedGeneration = -1L;
        private volatile int index = -1;

        private ResourceChange(@NotNull ResourceLocation pool, @NotNull Expression amount, boolean set) {
            this.pool = pool;
            this.amount = amount;
            this.set = set;
        }

        public ResourceLocation pool() {
            return this.pool;
        }

        public Expression amount() {
            return this.amount;
        }

        public boolean set() {
            return this.set;
        }

        /**
         * The pool's slot, re-resolved whenever the registry's generation moves.
         */
        public int index() {
            // Compares the pools' current generation with the one the slot was last resolved
            // against; a match returns the cached slot without a lookup.
            long generation = PBEventResourcePools.generation();
            if (this.resolvedGeneration != generation) {
                // Whatever indexOf returns is cached until the generation moves again.
                this.index = PBEventResourcePools.indexOf(this.pool);
                // The slot is stored before the generation, so a thread that reads the new
                // generation through the volatile field also sees a slot resolved for it.
                this.resolvedGeneration = generation;
            }
            return this.index;
        }
    }

    /**
     * One damageScaling entry: the variable read, the multiplier change per point of it, and the
     * multiplier bounds, both clamped to at least 0 at parse time.
     */
    public record DamageScaling(
            VariableRef variable,
            double perPoint,
            double minMultiplier,
            double maxMultiplier
    ) {
    }

    /**
     * Optional sounds for a rule: stack, maxStack and apply. Each slot is null when not declared
     * or when its id failed to parse.
     */
    public record SoundCues(
            @Nullable SoundCue stack,
            @Nullable SoundCue maxStack,
            @Nullable SoundCue apply) {
        /**
         * Shared instance for a rule with no sounds block; isEmpty is true for it.
         */
        private static final SoundCues NONE = new SoundCues(null, null, null);

        public boolean isEmpty() {
            return this.stack == null && this.maxStack == null && this.apply == null;
        }

        public boolean hasStackCue() {
            // Only the two stack-related cues count; Effect.needsTracking reads this.
            return this.stack != null || this.maxStack != null;
        }

        public @NotNull List<SoundCue> values() {
            // Builds a new mutable list on each call, in the fixed order stack, maxStack, apply,
            // leaving out null slots.
            List<SoundCue> result = new ArrayList<>(3);
            if (this.stack != null) {
                result.add(this.stack);
            }
            if (this.maxStack != null) {
                result.add(this.maxStack);
            }
            if (this.apply != null) {
                result.add(this.apply);
            }
            return result;
        }

        public @Nullable SoundCue stack() {
            return this.stack;
        }

        public @Nullable SoundCue maxStack() {
            return this.maxStack;
        }

        public @Nullable SoundCue apply() {
            return this.apply;
        }
    }

    /**
     * The look a rule applies: a texture, an overlay and a bullet tint, each with its own
     * priority. Any of the three layers may be null.
     */
    public record VisualEffect(
            @Nullable ResourceLocation texture,
            @Nullable GunOverlay overlay,
            @Nullable BulletTint bullet,
            int texturePriority,
            int overlayPriority,
            int bulletPriority) {
        /**
         * Shared instance used when a rule declares no visuals block.
         */
        private static final VisualEffect NONE = new VisualEffect(null, null, null, 0, 0, 0);

        /**
         * Builds a visual effect with every layer priority at 0.
         */
        public VisualEffect(
                @Nullable ResourceLocation texture,
                @Nullable GunOverlay overlay,
                @Nullable BulletTint bullet) {
            // Delegates with all three priorities at 0.
            this(texture, overlay, bullet, 0, 0, 0);
        }

        public boolean isEmpty() {
            // Priorities do not affect emptiness; a visual with only priorities set is still
            // empty.
            return this.texture == null && this.overlay == null && this.bullet == null;
        }

        public @Nullable ResourceLocation texture() {
            return this.texture;
        }

        public @Nullable GunOverlay overlay() {
            return this.overlay;
        }

        public @Nullable BulletTint bullet() {
            return this.bullet;
        }
    }

    private static @NotNull Effect parseEffect(
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull JsonObject json,
            @NotNull Conditions conditions) {
        // An invalid multiplier expression was already logged by expression(); the rule then keeps
        // a multiplier of Expression.ONE rather than being refused.
        Expression declaredMultiplier = expression(json.get("damageMultiplier"), 1.0, owner, ruleId, "damageMultiplier");
        Expression damageMultiplier = declaredMultiplier == null ? Expression.ONE : declaredMultiplier;
        // AmmoRestore.parse always returns a value, NONE when nothing usable is declared, so no
        // null check follows.
        AmmoRestore ammoRestore = AmmoRestore.parse(json.get("restoreAmmo"), owner, ruleId);
        int restoreAmmo = ammoRestore.amount();
        int durationTicks = Math.max(0, intOr(json, "durationTicks", 0));
        // A declared minStacks raises the smallest allowed pile size; without one a single stack
        // is enough.
        int requiredStacks = conditions.minStacks() == null ? 1 : conditions.minStacks();
        // The pile must be able to reach the condition's threshold. Example: minStacks 5 with
        // maxStacks 3 gives 5; with no minStacks, an absent or zero maxStacks gives 1.
        int maxStacks = Math.max(requiredStacks, Math.max(1, intOr(json, "maxStacks", 1)));
        // Each firing gains at least one stack; 0 or negative values become 1.
        int gainStacks = Math.max(1, intOr(json, "gainStacks", 1));
        // A pile capped at 1 can never hold the extra stacks, so the gain has no effect; the rule
        // is still kept.
        if (gainStacks > 1 && maxStacks == 1) {
            LOGGER.warn("[{}] combat rule '{}' gains {} stacks into a pile capped at 1, so the gain "
                    + "does nothing; declare maxStacks to give it somewhere to go", owner, ruleId, gainStacks);
        }
        boolean trackStacks = booleanOr(json, "trackStacks", false);
        boolean resetStacks = booleanOr(json, "resetStacks", false);
        // Null when absent, or when spendStacks failed its own checks, which logged the reason.
        SpendStacks spendStacks = SpendStacks.parse(json.get("spendStacks"), owner, ruleId);
        // Spending takes precedence: resetStacks is forced off so the two never both apply.
        if (spendStacks != null && resetStacks) {
            LOGGER.warn("[{}] combat rule '{}' declares both spendStacks and resetStacks; "
                    + "the cost governs and resetStacks is ignored", owner, ruleId);
            resetStacks = false;
        }
        // This is only advice; the rule keeps its spend.
        if (spendStacks != null && conditions.minStacks() == null) {
            LOGGER.warn("[{}] combat rule '{}' spends {} stack(s) without a matching minStacks "
                    + "condition; it will work, but nothing tells the player what it is waiting for",
                    owner, ruleId, spendStacks.amount());
        }
        // Negative decay rates become 0, meaning no decay.
        double stackDecayPerSecond = Math.max(0.0, doubleOr(json, "stackDecayPerSecond", 0.0));
        int stackDecayDelayTicks = Math.max(0, intOr(json, "stackDecayDelayTicks", 0));
        // A delay without a positive decay rate is kept but reported, since it changes nothing.
        if (stackDecayDelayTicks > 0 && stackDecayPerSecond <= 0.0) {
            LOGGER.warn("[{}] combat rule '{}' declares stackDecayDelayTicks without stackDecayPerSecond; "
                    + "the pile never drains, so the delay governs nothing", owner, ruleId);
        }
        // The list parsers below skip and log bad entries one by one and return empty lists rather
        // than refusing the rule.
        List<AttributeEffect> attributes = parseAttributes(owner, ruleId, json.get("attributes"));
        List<MobEffectGrant> mobEffects = parseMobEffects(owner, ruleId, json.get("mobEffects"));
        List<ResourceLocation> functions = parseResourceIds(owner, ruleId, "functions", json.get("functions"));
        List<String> commands = parseStrings(owner, ruleId, "commands", json.get("commands"));
        SoundCues sounds = parseSounds(owner, ruleId, json.get("sounds"));
        VisualEffect visuals = parseVisuals(owner, ruleId, json.get("visuals"));
        // EssenceFlight and OrbDrop receive the owner and rule id joined into one label for their
        // own warnings.
        EssenceFlight essence = EssenceFlight.parse(json.get("essence"), owner + " rule '" + ruleId + "'");
        OrbDrop dropOrbs = OrbDrop.parse(json.get("dropOrbs"), owner + " rule '" + ruleId + "'");
        // Null unless repeatRound declares more than one use.
        RepeatRound repeatRound = RepeatRound.parse(json.get("repeatRound"), owner, ruleId);
        List<VariableMutation> variables = parseVariableMutations(json.get("variables"), owner, ruleId);
        List<DamageScaling> damageScaling = parseDamageScaling(json.get("damageScaling"), owner, ruleId);
        List<ResourceChange> resourceChanges = parseResourceChanges(json.get("resourceChanges"), owner, ruleId);
        // PBEventRuleBreakers.parse is given only the raw element, with no owner or rule label.
        PBEventRuleBreakers.RuleBreakers ruleBreakers = PBEventRuleBreakers.parse(json.get("ruleBreakers"));
        // Argument order must match the Effect record's components exactly; several neighbouring
        // components share a type, so a swap would still compile.
        return new Effect(
                damageMultiplier,
                restoreAmmo,
                ammoRestore.fraction(),
                ammoRestore.capacityMultiplier(),
                durationTicks,
                maxStacks,
                gainStacks,
                trackStacks,
                resetStacks,
                spendStacks,
                stackDecayPerSecond,
                stackDecayDelayTicks,
                attributes,
                mobEffects,
                functions,
                commands,
                sounds,
                visuals,
                essence,
                dropOrbs,
                repeatRound,
                variables,
                damageScaling,
                resourceChanges,
                ruleBreakers);
    }

    private static @NotNull List<VariableMutation> parseVariableMutations(
            @Nullable JsonElement declared,
            @NotNull String owner,
            @NotNull String ruleId) {
        // Only the object form is read; an array or primitive variables block is ignored without a
        // warning.
        if (declared == null || !declared.isJsonObject()) {
            return List.of();
        }
        List<VariableMutation> result = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
            // A key whose value is not an object is skipped silently.
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject json = entry.getValue().getAsJsonObject();
            VariableRef variable = VariableRef.parse(entry.getKey(), json, owner, ruleId);
            if (variable == null) {
                // A key made only of a scope prefix leaves no variable name.
                LOGGER.warn("[{}] combat rule '{}' has a variable change named '{}', which leaves no "
                        + "variable name once its scope prefix is removed; ignoring the change",
                        owner, ruleId, entry.getKey());
                continue;
            }
            String rawOperation = stringOrNull(json, "operation");
            // An unknown operation drops only this change, not the rule.
            VariableOperation operation = VariableOperation.parse(rawOperation);
            if (operation == null) {
                LOGGER.warn("[{}] combat rule '{}' variable '{}' has unknown operation '{}', expected one of {}; "
                        + "ignoring the change", owner, ruleId, entry.getKey(), rawOperation,
                        names(VariableOperation.values()));
                continue;
            }
            // The value expression is parsed with 1.0 as its fallback, and its warnings name it as
            // variables.<key>.
            Expression value = expression(json.get("value"), 1.0, owner, ruleId,
                    "variables." + entry.getKey());
            // Null means the expression failed and was logged; the change is dropped.
            if (value != null) {
                result.add(new VariableMutation(
                        variable,
                        operation,
                        value));
            }
        }
        // An empty result is the shared List.of(); otherwise an immutable copy.
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private static @Nullable Expression expression(
            @Nullable JsonElement declared,
            double fallback,
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull String member) {
        // Every expression goes through Expressions.parse here. An ExpressionException becomes a
        // logged null, so each caller chooses whether a failure drops one entry or the rule.
        try {
            return Expressions.parse(declared, fallback);
        } catch (ExpressionException exception) {
            LOGGER.warn("[{}] combat rule '{}' has an invalid '{}' expression: {}",
                    owner, ruleId, member, exception.getMessage());
            return null;
        }
    }

    private static @NotNull List<DamageScaling> parseDamageScaling(
            @Nullable JsonElement declared, @NotNull String owner, @NotNull String ruleId) {
        // Absent or JSON null yields no scaling.
        if (declared == null || declared.isJsonNull()) {
            return List.of();
        }
        List<JsonElement> entries = new ArrayList<>();
        // A single object or an array of objects is accepted.
        if (declared.isJsonArray()) {
            declared.getAsJsonArray().forEach(entries::add);
        } else {
            entries.add(declared);
        }
        List<DamageScaling> result = new ArrayList<>();
        for (JsonElement entry : entries) {
            // Non-object entries are skipped without a warning.
            if (!entry.isJsonObject()) {
                continue;
            }
            JsonObject json = entry.getAsJsonObject();
            String name = stringOrNull(json, "variable");
            // The variable is named by the "variable" member, which may carry a scope prefix as in
            // "permanent.kills".
            VariableRef variable = name == null ? null : VariableRef.parse(name, json, owner, ruleId);
            if (variable == null) {
                LOGGER.warn("[{}] combat rule '{}' has a damageScaling entry naming no usable variable ({}), "
                        + "ignoring it", owner, ruleId,
                        name == null ? "no 'variable' key" : "'" + name + "'");
                continue;
            }
            // perPoint defaults to 0. minMultiplier defaults to 0 and maxMultiplier to
            // Double.MAX_VALUE, and both are clamped to at least 0, so a negative maximum becomes
            // 0.
            result.add(new DamageScaling(
                    variable,
                    doubleOr(json, "perPoint", 0.0),
                    Math.max(0.0, doubleOr(json, "minMultiplier", 0.0)),
                    Math.max(0.0, doubleOr(json, "maxMultiplier", Double.MAX_VALUE))));
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private static @NotNull SoundCues parseSounds(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        // Anything but an object, including an array, means no sounds.
        if (declared == null || !declared.isJsonObject()) {
            return SoundCues.NONE;
        }
        JsonObject json = declared.getAsJsonObject();
        // Each cue has a primary key and an alias; first() prefers the primary, so with both
        // "stack" and "perStack" present only "stack" is read.
        return new SoundCues(
                parseSound(owner, ruleId, "stack", first(json, "stack", "perStack")),
                parseSound(owner, ruleId, "maxStack", first(json, "maxStack", "onMaxStack")),
                parseSound(owner, ruleId, "apply", first(json, "apply", "onApply")));
    }

    private static @Nullable SoundCue parseSound(
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull String cue,
            @Nullable JsonElement declared) {
        // An absent or null cue leaves that slot empty without a warning.
        if (declared == null || declared.isJsonNull()) {
            return null;
        }
        String rawId = null;
        float volume = 1.0F;
        float pitch = 1.0F;
        // The string shorthand keeps volume and pitch at 1.
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            rawId = declared.getAsString();
        } else if (declared.isJsonObject()) {
            JsonObject json = declared.getAsJsonObject();
            rawId = stringOrNull(json, "sound");
            // Volume is clamped to at least 0 and pitch to at least 0.01.
            volume = Math.max(0.0F, floatOr(json, "volume", volume));
            pitch = Math.max(0.01F, floatOr(json, "pitch", pitch));
        }
        // rawId stays null for an object without a "sound" member, or for a bare number or
        // boolean; both end in the invalid-sound warning with null as the id.
        ResourceLocation id = rawId == null ? null : ResourceLocation.m_135820_(rawId);
        if (id == null) {
            LOGGER.warn("[{}] combat rule '{}' has invalid {} sound '{}'", owner, ruleId, cue, rawId);
            return null;
        }
        // The SoundCue is built with its id only; the registry lookup waits for its first sound()
        // call.
        return new SoundCue(owner, ruleId, id, volume, pitch);
    }

    public static @NotNull VisualEffect parseVisuals(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        // With no gun, an unresolved texture always gets the plain invalid-texture warning.
        return parseVisuals(owner, ruleId, declared, null);
    }

    /**
     * @param gun the gun the visuals apply to, or null when it is not known; it only decides which
     *        warning an unresolved texture gets when it names a shipped preset.
     */
    public static @NotNull VisualEffect parseVisuals(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared,
            @Nullable String gun) {
        // Anything but an object means no visuals.
        if (declared == null || !declared.isJsonObject()) {
            return VisualEffect.NONE;
        }
        JsonObject json = declared.getAsJsonObject();
        // The block-wide priority, used for any layer that sets none of its own.
        int commonPriority = intOr(json, "priority", 0);
        ResourceLocation texture = null;
        String rawTexture = stringOrNull(json, "texture");
        if (rawTexture != null) {
            // GunTexture.resolve receives the raw text and the gun, which may be null; an empty
            // result leaves texture null.
            texture = GunTexture.resolve(rawTexture, gun).orElse(null);
            if (texture == null) {
                // The preset-specific warning is used only when a gun is known and the text names
                // a shipped preset. Either way the other layers are still parsed.
                if (gun != null && ShippedSkins.isPreset(rawTexture)) {
                    LOGGER.warn("[{}] '{}' asks for texture preset '{}', which gun '{}' has no shipped "
                            + "art for; leaving the gun's own texture in place",
                            owner, ruleId, rawTexture, gun);
                } else {
                    LOGGER.warn("[{}] combat rule '{}' has invalid visual texture '{}'",
                            owner, ruleId, rawTexture);
                }
            }
        }
        // The overlay may be a preset or effect name, or an object; see parseOverlay.
        GunOverlay overlay = parseOverlay(owner, ruleId, json.get("overlay"));
        // "bullet" takes precedence over "bulletColor" when both are present.
        BulletTint bullet = parseBulletTint(
                owner, ruleId, json.has("bullet") ? json.get("bullet") : json.get("bulletColor"));
        // Layer priorities fall back to the common one. Example:
        // {"priority":5,"overlay":{"preset":"...","priority":9}} gives texture 5, overlay 9 and
        // bullet 5.
        int texturePriority = intOr(json, "texturePriority", commonPriority);
        int overlayPriority = nestedPriority(json.get("overlay"), commonPriority);
        int bulletPriority = nestedPriority(
                json.has("bullet") ? json.get("bullet") : json.get("bulletColor"),
                commonPriority);
        // A texture that failed to resolve is null but does not stop the other layers; isEmpty is
        // true only when all three are null.
        return new VisualEffect(texture, overlay, bullet, texturePriority, overlayPriority, bulletPriority);
    }

    private static int nestedPriority(@Nullable JsonElement declared, int fallback) {
        // Only an object layer can carry its own priority; a string layer uses the fallback.
        return declared != null && declared.isJsonObject()
                ? intOr(declared.getAsJsonObject(), "priority", fallback)
                : fallback;
    }

    private static @Nullable GunOverlay parseOverlay(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        // Absent or JSON null means no overlay.
        if (declared == null || declared.isJsonNull()) {
            return null;
        }
        // The default seed hashes owner and rule id, so one rule gets the same seed on every load.
        int defaultSeed = Objects.hash(owner, ruleId);
        // A string names either a preset or, failing that, a bare effect; presets are checked
        // first.
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            String id = declared.getAsString();
            GunOverlayPreset preset = GunOverlayPreset.byId(id);
            if (preset != null) {
                return preset.toOverlay(defaultSeed, null, null);
            }
            GunOverlayEffect effect = GunOverlayEffect.byId(id);
            if (effect != null) {
                return GunOverlay.of(effect, defaultSeed);
            }
            LOGGER.warn("[{}] combat rule '{}' has unknown visual overlay '{}'", owner, ruleId, id);
            return null;
        }
        // Numbers, booleans and arrays produce no overlay and no warning.
        if (!declared.isJsonObject()) {
            return null;
        }
        JsonObject json = declared.getAsJsonObject();
        // An explicit seed replaces the default for both the base overlay and the result.
        int seed = intOr(json, "seed", defaultSeed);
        // A preset is tried first, and a bare effect only when the preset is unknown or yields no
        // overlay.
        GunOverlayPreset preset = GunOverlayPreset.byId(stringOrNull(json, "preset"));
        GunOverlay base = preset == null ? null : preset.toOverlay(seed, null, null);
        if (base == null) {
            GunOverlayEffect effect = GunOverlayEffect.byId(stringOrNull(json, "effect"));
            if (effect != null) {
                base = GunOverlay.of(effect, seed);
            }
        }
        if (base == null) {
            LOGGER.warn("[{}] combat rule '{}' visual overlay requires a known preset or effect", owner, ruleId);
            return null;
        }
        // Each tunable field may be overridden in the object and otherwise keeps the base
        // overlay's value.
        return new GunOverlay(
                base.effect(),
                colorOr(json.get("colorA"), base.colorA()),
                colorOr(json.get("colorB"), base.colorB()),
                floatOr(json, "speed", base.speed()),
                floatOr(json, "intensity", base.intensity()),
                floatOr(json, "scale", base.scale()),
                floatOr(json, "pixelation", base.pixelation()),
                seed);
    }

    private static @Nullable BulletTint parseBulletTint(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        // Absent or JSON null means no bullet tint.
        if (declared == null || declared.isJsonNull()) {
            return null;
        }
        // A bare value is itself the colour; an object replaces this with its "color" member
        // below.
        JsonElement colorElement = declared;
        // Defaults for the bare form: BulletTint's default intensity, all parts, and REPLACE
        // blending.
        float intensity = BulletTint.DEFAULT_INTENSITY;
        int parts = BulletTint.PARTS_ALL;
        BulletTint.BlendMode blend = BulletTint.BlendMode.REPLACE;
        if (declared.isJsonObject()) {
            JsonObject json = declared.getAsJsonObject();
            colorElement = json.get("color");
            // Intensity is clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
            intensity = Math.max(0.0F, Math.min(1.0F, floatOr(json, "intensity", intensity)));
            String rawParts = stringOrNull(json, "parts");
            // Unparseable parts refuse the tint, not the rule.
            if (rawParts != null) {
                OptionalInt parsedParts = BulletTint.parseParts(rawParts);
                if (parsedParts.isEmpty()) {
                    LOGGER.warn("[{}] combat rule '{}' visual bullet has invalid parts '{}'",
                            owner, ruleId, rawParts);
                    return null;
                }
                parts = parsedParts.getAsInt();
            }
            String rawBlend = stringOrNull(json, "blend");
            // BlendMode.parse is given the raw text, which is null when no blend is declared.
            blend = BulletTint.BlendMode.parse(rawBlend);
            // A declared blend is valid only when the parsed mode's serialized name equals the
            // trimmed text, ignoring case; anything else refuses the tint.
            if (rawBlend != null && !blend.serializedName().equalsIgnoreCase(rawBlend.trim())) {
                LOGGER.warn("[{}] combat rule '{}' visual bullet has invalid blend '{}'",
                        owner, ruleId, rawBlend);
                return null;
            }
        }
        // Used for both forms: the bare value or the object's color member.
        OptionalInt color = parseColor(colorElement);
        if (color.isEmpty()) {
            LOGGER.warn("[{}] combat rule '{}' visual bullet requires a valid color", owner, ruleId);
            return null;
        }
        return new BulletTint(color.getAsInt(), intensity, parts, blend);
    }

    private static int colorOr(@Nullable JsonElement declared, int fallback) {
        return parseColor(declared).orElse(fallback);
    }

    private static @NotNull OptionalInt parseColor(@Nullable JsonElement declared) {
        // Objects, arrays, absent and JSON-null values carry no colour.
        if (declared == null || !declared.isJsonPrimitive()) {
            return OptionalInt.empty();
        }
        if (declared.getAsJsonPrimitive().isNumber()) {
            // Numeric colours must fit in 24 bits. Example: 16711680 is accepted, while -1 and
            // 16777216 are refused.
            int value = declared.getAsInt();
            return value >= 0 && value <= 0xFFFFFF ? OptionalInt.of(value) : OptionalInt.empty();
        }
        // String colours are parsed by GunOverlay.parseColor; a boolean primitive also reaches it,
        // as its text.
        return GunOverlay.parseColor(declared.getAsString());
    }

    private static @Nullable JsonElement first(
            @NotNull JsonObject json,
            @NotNull String primary,
            @NotNull String alias) {
        // Uses the primary key whenever it is present, even when its value is JSON null, so the
        // alias is then not read.
        return json.has(primary) ? json.get(primary) : json.get(alias);
    }

    private static @NotNull List<MobEffectGrant> parseMobEffects(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        // Absent or JSON null means no mob effects.
        if (declared == null || declared.isJsonNull()) {
            return List.of();
        }
        List<MobEffectGrant> effects = new ArrayList<>();
        // Object form: each key is an effect id, and its value is the shorthand or a settings
        // object.
        if (declared.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
                parseMobEffect(owner, ruleId, entry.getKey(), entry.getValue(), effects);
            }
        } else if (declared.isJsonArray()) {
            // Array form: each object names its effect in an "effect" member and holds its
            // settings beside it.
            for (JsonElement element : declared.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject json = element.getAsJsonObject();
                String effectId = stringOrNull(json, "effect");
                // Objects without an "effect" value are skipped without a warning.
                if (effectId != null) {
                    parseMobEffect(owner, ruleId, effectId, json, effects);
                }
            }
        } else {
            // Any other shape is warned about and yields no effects.
            LOGGER.warn("[{}] combat rule '{}' effects.mobEffects must be an object or array",
                    owner, ruleId);
        }
        return effects.isEmpty() ? List.of() : List.copyOf(effects);
    }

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
        // An unparseable id drops only this grant.
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        if (id == null) {
            LOGGER.warn("[{}] combat rule '{}' has invalid mob effect '{}'", owner, ruleId, rawId);
            return;
        }
        // Defaults: 100 ticks, amplifier 0, not ambient, particles and icon shown, applied to
        // SELF, and sustained.
        Expression durationTicks = Expression.constant(100.0);
        Expression amplifier = Expression.constant(0.0);
        boolean ambient = false;
        boolean particles = true;
        boolean icon = true;
        ActionTarget target = ActionTarget.SELF;
        boolean sustain = true;
        // Any primitive is read as the duration expression, with 100 as its fallback.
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
            // Either expression failing drops the whole grant rather than keeping a
            // half-configured one.
            if (declaredDuration == null || declaredAmplifier == null) return;
            durationTicks = declaredDuration;
            amplifier = declaredAmplifier;
            ambient = booleanOr(json, "ambient", ambient);
            particles = booleanOr(json, "particles", particles);
            icon = booleanOr(json, "icon", icon);
            sustain = booleanOr(json, "sustain", sustain);
            // An absent or unknown target keeps SELF without a warning.
            ActionTarget parsedTarget = ActionTarget.parse(stringOrNull(json, "target"));
            if (parsedTarget != null) target = parsedTarget;
        } else {
            // Arrays and JSON null produce no grant.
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
        // Only PASSIVE rules renew grants, and sustainable() already excludes grants aimed at
        // TARGET.
        return rule.trigger() == Trigger.PASSIVE && grant.sustainable();
    }

    /**
     * Clamps an evaluated duration to at least one tick and at most {@link Integer#MAX_VALUE}, so a
     * script result can neither go negative nor overflow.
     */
    public static int grantDuration(double evaluated) {
        // Floors before clamping. Example: 40.9 gives 40, 0.7 gives 1, -50 gives 1, and anything
        // above Integer.MAX_VALUE gives Integer.MAX_VALUE.
        return (int) Math.max(1.0, Math.min(Integer.MAX_VALUE, Math.floor(evaluated)));
    }

    /** The matching clamp for amplifier, kept between zero and 255. */
    public static int grantAmplifier(double evaluated) {
        // Example: 3.9 gives 3, 300 gives 255, -2 gives 0.
        return (int) Math.max(0.0, Math.min(255.0, Math.floor(evaluated)));
    }

    /** Parses resource IDs from a string or string array, skipping and logging invalid ones. */
    private static @NotNull List<ResourceLocation> parseResourceIds(
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull String field,
            @Nullable JsonElement declared) {
        // The string pass already trims, drops blanks and caps the list at 16.
        List<String> strings = parseStrings(owner, ruleId, field, declared);
        if (strings.isEmpty()) return List.of();
        List<ResourceLocation> result = new ArrayList<>();
        for (String raw : strings) {
            ResourceLocation id = ResourceLocation.m_135820_(raw);
            // An unparseable id is logged and skipped; the others are kept in order.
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
        // Absent or JSON null means none.
        if (declared == null || declared.isJsonNull()) return List.of();
        List<String> result = new ArrayList<>();
        // A single string is accepted as a list of one.
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            addString(declared.getAsString(), result);
        } else if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) {
                // Non-string array elements are skipped without a warning.
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    addString(element.getAsString(), result);
                }
            }
        } else {
            // Objects, numbers and booleans are reported once and yield an empty list.
            LOGGER.warn("[{}] combat rule '{}' effects.{} must be a string or string array", owner, ruleId, field);
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private static void addString(@Nullable String raw, @NotNull List<String> out) {
        // Blank strings are ignored and values are trimmed. At most 16 are kept; later ones are
        // dropped silently.
        if (raw != null && !raw.isBlank() && out.size() < 16) out.add(raw.trim());
    }

    private static @NotNull List<AttributeEffect> parseAttributes(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        // Absent or JSON null means no attributes.
        if (declared == null || declared.isJsonNull()) return List.of();
        List<AttributeEffect> effects = new ArrayList<>();
        // Shorthand object: {"minecraft:...": number | {amount,operation}}.
        if (declared.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
                parseAttribute(owner, ruleId, entry.getKey(), entry.getValue(), effects);
            }
        } else if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) {
                // Array form: non-object entries are skipped.
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                String attribute = stringOrNull(entry, "attribute");
                // The whole entry object is passed on, so its "amount" and "operation" members are
                // read there; entries without an "attribute" value are skipped.
                if (attribute != null) parseAttribute(owner, ruleId, attribute, entry, effects);
            }
        } else {
            // Any other shape is reported once and yields no attributes.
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
        // A bare path gets the pointblankevents namespace; see attributeId.
        ResourceLocation id = attributeId(rawId);
        if (id == null) {
            LOGGER.warn("[{}] combat rule '{}' has invalid attribute '{}'", owner, ruleId, rawId);
            return;
        }
        double amount;
        AttributeModifier.Operation operation = AttributeModifier.Operation.ADDITION;
        // A bare number uses ADDITION.
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            amount = json.getAsDouble();
        } else if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            // The object form needs a numeric amount; without one only this attribute is dropped.
            if (!object.has("amount") || !object.get("amount").isJsonPrimitive()
                || !object.getAsJsonPrimitive("amount").isNumber()) {
                LOGGER.warn("[{}] combat rule '{}' attribute '{}' is missing numeric amount", owner, ruleId, rawId);
                return;
            }
            amount = object.get("amount").getAsDouble();
            // An unknown or absent operation keeps ADDITION without a warning.
            AttributeModifier.Operation parsed = parseOperation(stringOrNull(object, "operation"));
            if (parsed != null) operation = parsed;
        } else {
            // Other shapes, such as strings, are dropped without a warning.
            return;
        }
        // A zero amount changes nothing, so it is dropped silently.
        if (amount != 0.0D) out.add(new AttributeEffect(owner, ruleId, id, amount, operation));
    }

    private static @NotNull Set<ResetSignal> parseResetSignals(
            @Nullable JsonElement declared,
            @NotNull String owner,
            @NotNull String ruleId) {
        // Absent or JSON null means no reset signals.
        if (declared == null || declared.isJsonNull()) return Set.of();
        // EnumSet collapses repeats, so ["miss", "MISS"] is one signal.
        EnumSet<ResetSignal> signals = EnumSet.noneOf(ResetSignal.class);
        if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) addResetSignal(element, owner, ruleId, signals);
        } else {
            addResetSignal(declared, owner, ruleId, signals);
        }
        // The result is a read-only view over the fresh EnumSet.
        return signals.isEmpty() ? Set.of() : Collections.unmodifiableSet(signals);
    }

    private static void addResetSignal(
            @NotNull JsonElement declared,
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull Set<ResetSignal> target) {
        // Non-string values are treated as unknown signals.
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
        // Examples: "recoil" becomes "pointblankevents:recoil", "minecraft:generic.armor" is kept,
        // and a blank string gives null.
        return trimmed.isEmpty() ? null : ResourceLocation.m_135820_(trimmed.indexOf(':') < 0 ? "pointblankevents:" + trimmed : trimmed);
    }

    public static @Nullable AttributeModifier.Operation parseOperation(@Nullable String raw) {
        if (raw == null) return null;
        // Case and surrounding space are ignored. "add" and "flat" mean ADDITION, "multiply" means
        // MULTIPLY_TOTAL, and unknown text gives null so callers keep their default.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "addition", "add", "flat" -> AttributeModifier.Operation.ADDITION;
            case "multiply_base", "multiplybase" -> AttributeModifier.Operation.MULTIPLY_BASE;
            case "multiply_total", "multiplytotal", "multiply" -> AttributeModifier.Operation.MULTIPLY_TOTAL;
            default -> null;
        };
    }

    private static @Nullable String stringOrNull(@NotNull JsonObject json, @NotNull String key) {
        JsonElement element = json.get(key);
        // Any primitive is returned as text, so a number or boolean reads as its string form;
        // objects, arrays and absent keys give null.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static @NotNull String valueOr(@NotNull JsonObject json, @NotNull String key, @NotNull String fallback) {
        String value = stringOrNull(json, key);
        // Blank text counts as absent.
        return value == null || value.isBlank() ? fallback : value;
    }

    private static boolean booleanOr(@NotNull JsonObject json, @NotNull String key, boolean fallback) {
        JsonElement element = json.get(key);
        // Gson reads a non-boolean primitive through its text, so only "true" in any case gives
        // true; non-primitives use the fallback.
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    private static int intOr(@NotNull JsonObject json, @NotNull String key, int fallback) {
        JsonElement element = json.get(key);
        // Only numeric primitives are read; a numeric string such as "5" falls back.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
            ? element.getAsInt()
            : fallback;
    }

    private static double doubleOr(@NotNull JsonObject json, @NotNull String key, double fallback) {
        JsonElement element = json.get(key);
        // Same rule as intOr: only numeric primitives are read.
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
        // Joins lower-cased names with commas; VariableOperation.values() gives "add, set, max,
        // min".
        StringBuilder builder = new StringBuilder();
        for (Enum<?> value : values) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(value.name().toLowerCase(Locale.ROOT));
        }
        return builder.toString();
    }

    // -------- enums and immutable records -------------------------------------------

    public enum Trigger {
        /**
         * Trigger names come from the rule's "trigger" member; parse ignores case and accepts
         * hyphens, so "damage-resolved" reads as DAMAGE_RESOLVED.
         */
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
            // PASSIVE and the two condition edges; canRunStowed builds on this set.
            return this == PASSIVE || this == CONDITION_ENTER || this == CONDITION_EXIT;
        }

        /** Lifecycle triggers and pickups; the only triggers that may run for a stowed item. */
        public boolean canRunStowed() {
            return isLifecycle() || this == AMMO_PICKUP || this == ORB_PICKUP;
        }

        /** Whether this trigger has an entity target. */
        public boolean suppliesTarget() {
            return switch (this) {
                // These twelve triggers arrive without an entity target, and every other trigger
                // counts as supplying one; warnInertBreakers relies on this for TARGET breakers.
                case PASSIVE, CONDITION_ENTER, CONDITION_EXIT, RELOAD, DRAW, AIM_START, AIM_STOP, AMMO_CONSUME, AMMO_PICKUP, ORB_PICKUP, ABILITY_USE, SHOT_RESOLVED -> false;
                default -> true;
            };
        }

        /** Whether the trigger supplies a damage multiplier. */
        public boolean suppliesDamageMultiplier() {
            return switch (this) {
                // parseRule refuses a damage-multiplier bound on any trigger outside these five.
                case DAMAGE_RESOLVED, KILL, PIERCE, RICOCHET, TRAIT_ACTIVATED -> true;
                default -> false;
            };
        }

        /** Whether the trigger supplies a damage value. */
        public boolean suppliesDamage() {
            return switch (this) {
                // Includes every multiplier trigger; parseRule refuses damage conditions on any
                // trigger outside this list.
                case DAMAGE_RESOLVED, KILL, PIERCE, RICOCHET, TRAIT_ACTIVATED, HIT, HEADSHOT, TORSOSHOT, LEGSHOT, INCOMING_DAMAGE, DAMAGED -> true;
                default -> false;
            };
        }

        public static @Nullable Trigger parse(@Nullable String raw) {
            // Null for null or unknown text; parseRule then refuses the rule.
            if (raw == null) return null;
            try {
                return Trigger.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** How stacked multipliers combine. */
    public enum StackingPolicy {
        /**
         * Names read from a rule's "stacking" member.
         */
        MULTIPLICATIVE,
        ADDITIVE,
        HIGHEST_ONLY,
        LOWEST_ONLY,
        FIRST_ONLY;

        /**
         * Alternative spellings, keyed in normalised upper-case form; parse consults them only
         * after the exact policy names fail.
         */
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
            // Trimmed, upper-cased and hyphens turned into underscores, so "highest-only" matches
            // HIGHEST_ONLY directly.
            String normalized = normalize(raw);
            try {
                return StackingPolicy.valueOf(normalized);
            } catch (IllegalArgumentException ignored) {
                // An unknown alias gives null from the map, which parseRule treats as an unknown
                // stacking.
                return ALIASES.get(normalized);
            }
        }

        /** Whether {@code raw} names this policy itself rather than an alias. */
        public boolean isCanonicalSpelling(@NotNull String raw) {
            // Normalises the same way as parse, so only the choice of word is checked, not its
            // case or hyphens.
            return name().equals(normalize(raw));
        }

        public @NotNull String id() {
            // The canonical spelling that the alias warning in parseRule recommends.
            return name().toLowerCase(Locale.ROOT);
        }

        public static @NotNull String spellings() {
            // Yields "multiplicative, additive, highest_only, lowest_only, first_only, add, first,
            // highest, lowest, max, min, multiply, product, sum".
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
            // The first contribution seeds the result under every policy.
            if (first) return contribution;
            return switch (this) {
                // Example with running 1.2 and contribution 1.5: MULTIPLICATIVE gives 1.8,
                // ADDITIVE 1.7, HIGHEST_ONLY 1.5, LOWEST_ONLY 1.2 and FIRST_ONLY 1.2.
                case MULTIPLICATIVE -> running * contribution;
                // Each contribution counts as an offset from 1, so two 1.5 multipliers add to 2.0
                // rather than multiplying to 2.25.
                case ADDITIVE -> running + (contribution - 1.0);
                case HIGHEST_ONLY -> Math.max(running, contribution);
                case LOWEST_ONLY -> Math.min(running, contribution);
                case FIRST_ONLY -> running;
            };
        }
    }

    /**
     * Who a mob effect grant applies to.
     */
    public enum ActionTarget {
        SELF,
        TARGET;

        public static @Nullable ActionTarget parse(@Nullable String raw) {
            // Null for null or unknown text; parseMobEffect then keeps SELF.
            if (raw == null) return null;
            try {
                return ActionTarget.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /**
     * Where a variable's value is kept, chosen by a scope member or a dotted prefix.
     */
    public enum VariableScope {
        MAGAZINE,
        PERMANENT;

        private static @Nullable VariableScope parse(@Nullable String raw) {
            // Absent means MAGAZINE; unknown text gives null, which scopeOrMagazine turns into
            // MAGAZINE with a warning.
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
        // The two branches differ only in their warning: prefix is true when the scope came from a
        // dotted variable name rather than a scope member.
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
        // Every unknown scope ends here, so callers always receive a usable scope.
        return VariableScope.MAGAZINE;
    }

    /**
     * One resource-pool clause. Its pool index is resolved lazily and resolved again whenever the
     * pools' generation changes.
     */
    public static final class ResourceCondition {
        /**
         * Pool id and optional bounds, as parsed from a resources condition.
         */
        private final ResourceLocation pool;
        private final @Nullable Double min;
        private final @Nullable Double max;
        /**
         * -1 marks a slot not yet resolved; index() refreshes it as ResourceChange.index() does.
         */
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
            // One registry lookup per generation change, then the cached slot.
            long generation = PBEventResourcePools.generation();
            if (resolvedGeneration != generation) {
                index = PBEventResourcePools.indexOf(pool);
                resolvedGeneration = generation;
            }
            return index;
        }

        /** Applies only the bounds this clause declared. */
        public boolean matches(double value) {
            // Example: with min 20 and no max, 15 fails and 20 passes; with neither bound every
            // value passes.
            return (min == null || value >= min) && (max == null || value <= max);
        }
    }

    private static @NotNull List<ResourceCondition> parseResourceConditions(@Nullable JsonElement declared) {
        // Only an object mapping pool ids to bounds is read; other shapes mean no resource
        // conditions.
        if (declared == null || !declared.isJsonObject()) return List.of();
        List<ResourceCondition> result = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
            ResourceLocation pool = ResourceLocation.m_135820_(entry.getKey());
            // Keys that are not resource ids are skipped without a warning.
            if (pool == null) continue;
            // A bare number is a minimum only: {"mod:mana": 20} means at least 20.
            if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber()) {
                result.add(new ResourceCondition(pool, entry.getValue().getAsDouble(), null));
                continue;
            }
            // Strings, booleans and arrays are skipped silently.
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject json = entry.getValue().getAsJsonObject();
            // An object with neither min nor max still yields a condition, one that every value
            // passes.
            result.add(new ResourceCondition(pool, Conditions.optionalDouble(json, "min"), Conditions.optionalDouble(json, "max")));
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /** Bounds and an optional exact value for one variable. */
    public record VariableCondition(VariableRef variable, @Nullable Double min, @Nullable Double max,
            @Nullable Double equals) {
        /**
         * Every declared part must hold. equals compares with Double.compare, so 0.0 and -0.0
         * count as different.
         */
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

    /** Primitive world facts captured for condition matching. */
    public record WorldSnapshot(
        boolean known,
        boolean positional,
        double y,
        TimeOfDay timeOfDay,
        @Nullable ResourceLocation dimension,
        int lightLevel,
        boolean skyVisible,
        Weather weather,
        @Nullable ResourceLocation biome,
        Set<ResourceLocation> biomeTags
    ) {
        /**
         * Used when no world facts were captured; known is false, so every WorldConditions other
         * than ANY fails on it.
         */
        public static final WorldSnapshot UNKNOWN = new WorldSnapshot(
            false,
            false,
            0.0D,
            TimeOfDay.DAY,
            null,
            -1,
            false,
            Weather.CLEAR,
            null,
            Set.of()
        );

        public WorldSnapshot {
            // An empty tag set becomes the shared empty set; a non-empty one is copied so later
            // changes to the caller's set do not reach the snapshot.
            biomeTags = biomeTags.isEmpty() ? Set.of() : Set.copyOf(biomeTags);
        }

        @Nullable
        public ResourceLocation dimension() {
            return dimension;
        }

        @Nullable
        public ResourceLocation biome() {
            return biome;
        }
    }

    /** Counts recent events of a signal within a trailing window of ticks. */
    @FunctionalInterface
    public interface EventCounter {
        /**
         * Reports no events at all, so any window with a minCount above 0 fails under it.
         */
        EventCounter NONE = (signal, scope, withinTicks) -> 0;

        /**
         * Returns how many events of the signal happened in the scope within the last withinTicks
         * ticks.
         */
        int count(@NotNull TimerSignal signal, @NotNull EventScope scope, int withinTicks);

        /** Returns target-identity metrics for the current target. The default has no retained history. */
        @NotNull
        default TargetWindowMetrics targetMetrics(
                @NotNull final TargetWindowSpec specification, @Nullable final UUID currentTargetId) {
            return TargetWindowMetrics.EMPTY;
        }
    }

    /**
     * One selection entry; tag is true for entries written with a leading #.
     */
    public record RegistryReference(boolean tag, ResourceLocation id) {}

    /** Registry references split into all-of, any-of and none-of lists. */
    public record ReferenceSelection(
        List<RegistryReference> allOf,
        List<RegistryReference> anyOf,
        List<RegistryReference> noneOf
    ) {
        /**
         * Shared empty selection; isEmpty is true for it.
         */
        private static final ReferenceSelection EMPTY = new ReferenceSelection(List.of(), List.of(), List.of());

        public ReferenceSelection {
            // The lists are copied so the record stays immutable; List.copyOf also rejects null
            // elements.
            allOf = List.copyOf(allOf);
            anyOf = List.copyOf(anyOf);
            noneOf = List.copyOf(noneOf);
        }

        public boolean isEmpty() {
            return allOf.isEmpty() && anyOf.isEmpty() && noneOf.isEmpty();
        }
    }

    @NotNull
    private static List<VariableCondition> parseVariableConditions(
            @Nullable final JsonElement declared,
            @NotNull final String owner,
            @NotNull final String ruleId
    ) {
        // Only an object mapping variable names to bound objects is read; other shapes mean no
        // variable conditions.
        if (declared==null||!declared.isJsonObject()) return List.of();
        final List<VariableCondition> result=new ArrayList<>();
        for (final Map.Entry<String, JsonElement> entry:declared.getAsJsonObject().entrySet()) {
            // Unlike resource conditions, a bare number is not accepted; such entries are skipped
            // silently.
            if (!entry.getValue().isJsonObject()) continue;
            final JsonObject json=entry.getValue().getAsJsonObject();
            // Keys may carry a scope prefix, as in "permanent.kills", or the entry may set a scope
            // member.
            final VariableRef variable=VariableRef.parse(entry.getKey(),json,owner,ruleId);
            if (variable==null) {
                LOGGER.warn("[{}] combat rule '{}' has a variable condition named '{}', which leaves no variable name once its scope prefix is removed; ignoring it",owner,ruleId,entry.getKey());
                continue;
            }
            // min, max and equals are each optional; an entry with none of them always matches.
            result.add(new VariableCondition(variable,Conditions.optionalDouble(json,"min"),
                    Conditions.optionalDouble(json,"max"),Conditions.optionalDouble(json,"equals")));
        }
        return result.isEmpty()?List.of():List.copyOf(result);
    }

    @NotNull
    private static List<ResourceChange> parseResourceChanges(
            @Nullable final JsonElement declared,
            @NotNull final String owner,
            @NotNull final String ruleId
    ) {
        // Only an object mapping pool ids to amounts is read.
        if (declared==null||!declared.isJsonObject()) return List.of();
        final List<ResourceChange> result=new ArrayList<>();
        for (final Map.Entry<String, JsonElement> entry:declared.getAsJsonObject().entrySet()) {
            final ResourceLocation pool=ResourceLocation.m_135820_(entry.getKey());
            // A bad key drops only that change.
            if (pool==null) {
                LOGGER.warn("[{}] combat rule '{}' resourceChanges key '{}' is not a resource location, ignoring",owner,ruleId,entry.getKey());
                continue;
            }
            final JsonElement value=entry.getValue();
            // An object with a "set" key assigns the pool instead of adding to it
            final boolean set=value.isJsonObject()&&value.getAsJsonObject().has("set");
            // The amount comes from "set" when present, else from "amount", or from the value
            // itself when it is not an object. Example: {"mod:mana": 5} adds 5 and {"mod:mana":
            // {"set": 0}} assigns 0.
            final JsonElement declaredAmount=value.isJsonObject()?value.getAsJsonObject().get(set?"set":"amount"):value;
            // The expression is parsed with 0.0 as its fallback.
            final Expression amount=expression(declaredAmount,0.0,owner,ruleId,"resourceChanges."+entry.getKey());
            // A failed expression was logged and drops only this change.
            if (amount!=null) result.add(new ResourceChange(pool,amount,set));
        }
        return result.isEmpty()?List.of():List.copyOf(result);
    }

    /**
     * Spends a fixed number of stacks. With partial set, a shortfall spends whatever is available instead of nothing.
     */
    public record SpendStacks(
            int amount,
            boolean partial
    ) {
        /**
         * Example for amount 3: 5 available spends 3; 2 available spends 2 when partial and 0
         * otherwise; 0 or fewer spends 0.
         */
        public int resolve(final int available) {
            if (available<=0) return 0;
            if (available>=amount) return amount;
            return partial?available:0;
        }

        @Nullable
        private static SpendStacks parse(
                @Nullable final JsonElement declared,
                @NotNull final String owner,
                @NotNull final String ruleId
        ) {
            // Absent or JSON null means no spend.
            if (declared==null||declared.isJsonNull()) return null;
            final int amount;
            final boolean partial;
            // A bare number is a strict spend that needs the full amount.
            if (declared.isJsonPrimitive()&&declared.getAsJsonPrimitive().isNumber()) {
                amount=declared.getAsInt();
                partial=false;
            } else if (declared.isJsonObject()) {
                final JsonObject json=declared.getAsJsonObject();
                // The object form defaults amount to 0, which the check below refuses, so an
                // object must state its amount.
                amount=intOr(json,"amount",0);
                partial=booleanOr(json,"partial",false);
            } else {
                LOGGER.warn("[{}] combat rule '{}' has a spendStacks that is neither a number nor an object, ignoring it",owner,ruleId);
                return null;
            }
            // Zero and negative amounts are refused with a warning.
            if (amount<=0) {
                LOGGER.warn("[{}] combat rule '{}' has spendStacks {}, which must be a positive count, ignoring it",owner,ruleId,amount);
                return null;
            }
            return new SpendStacks(amount,partial);
        }
    }

    /**
     * How many times a round is used; at least two.
     */
    public record RepeatRound(int uses) {
        @Nullable
        private static RepeatRound parse(
                @Nullable final JsonElement declared,
                @NotNull final String owner,
                @NotNull final String ruleId
        ) {
            // Absent or JSON null means no repeat.
            if (declared==null||declared.isJsonNull()) return null;
            final int uses;
            // A bare number is the use count; an object needs a numeric "uses".
            if (declared.isJsonPrimitive()&&declared.getAsJsonPrimitive().isNumber()) {
                uses=declared.getAsInt();
            } else if (declared.isJsonObject()) {
                final JsonElement value=declared.getAsJsonObject().get("uses");
                if (value==null||!value.isJsonPrimitive()||!value.getAsJsonPrimitive().isNumber()) {
                    LOGGER.warn("[{}] combat rule '{}' repeatRound.uses must be a number, ignoring",owner,ruleId);
                    return null;
                }
                uses=value.getAsInt();
            } else {
                LOGGER.warn("[{}] combat rule '{}' repeatRound must be a number or object, ignoring",owner,ruleId);
                return null;
            }
            // Counts of 1 or less are reported and give null, so a repeat always means at least
            // two uses.
            if (uses<=1) LOGGER.warn("[{}] combat rule '{}' repeatRound must declare at least 2 uses, ignoring",owner,ruleId);
            return uses>1?new RepeatRound(uses):null;
        }
    }

    /**
     * The probability a rule actually fires on an eligible shot.
     */
    public record ChanceGate(double base,double perLuck,double min,double max) {
        /**
         * Chance 1, no luck term, floor 0 and ceiling 1: resolve gives 1 for any luck.
         */
        private static final ChanceGate ALWAYS = new ChanceGate(1,0,0,1);

        @NotNull
        private static ChanceGate parse(@Nullable final JsonElement declared) {
            // An absent chance always fires.
            if (declared==null||declared.isJsonNull()) return ALWAYS;
            if (declared.isJsonPrimitive()&&declared.getAsJsonPrimitive().isNumber()) {
                // A bare number is the base probability, with no luck scaling and the default 0..1
                // clamp.
                return new ChanceGate(declared.getAsDouble(),0,0,1);
            }
            // Strings, booleans and arrays fall back to ALWAYS without a warning.
            if (!declared.isJsonObject()) return ALWAYS;
            final JsonObject json=declared.getAsJsonObject();
            final boolean percentage=json.has("percent");
            // percent and luckPercent are divided by 100 and take precedence over base and
            // perLuck.
            final double base=percentage?doubleOr(json,"percent",100)/100:doubleOr(json,"base",1);
            final double perLuck=json.has("luckPercent")?doubleOr(json,"luckPercent",0)/100:doubleOr(json,"perLuck",0);
            // min and max default to 0 and 1.
            return new ChanceGate(base,perLuck,doubleOr(json,"min",0),doubleOr(json,"max",1));
        }

        public double resolve(final double luck) {
            // Adds the luck term, then clamps. Example: percent 25, luckPercent 5 and luck 2 give
            // 0.25 + 2 × 0.05 = 0.35.
            return Math.max(this.min,Math.min(this.max,this.base+luck*this.perLuck));
        }

        public boolean isAlways() {
            // True only when base and ceiling are at least 1 and luck has no effect, so resolve
            // returns at least 1 for every luck.
            return this.base>=1&&this.perLuck==0&&this.max>=1;
        }
    }
    /**
     * The per-shot facts that withShot copies into an Evaluation.
     */
    public record ShotContext(
            long magazineId,
            int shotIndex,
            int repeatIndex,
            int ammoBefore,
            int ammoAfter
    ) {}

    /**
     * A minimum and/or maximum tick count.
     */
    public record TimerRange(@Nullable Long min, @Nullable Long max) {
        public boolean matches(final long ticksSince) {
            // A negative count, which ticksSince returns for a signal with no recorded time,
            // always fails; otherwise each declared bound must hold.
            return ticksSince >= 0
                    && (this.min == null || ticksSince >= this.min)
                    && (this.max == null || ticksSince <= this.max);
        }
    }

    /**
     * The shooting player's own state.
     */
    public record PlayerSnapshot(
            boolean known,
            double healthFraction,
            double effectiveHealthFraction,
            boolean crouching,
            boolean sprinting,
            boolean airborne,
            boolean moving,
            long movingTicks,
            long stationaryTicks,
            long airborneTicks,
            double ammoFraction,
            boolean fullMagazine,
            boolean emptyMagazine,
            @Nullable String fireMode,
            @Nullable String fireModeType,
            long heldTicks,
            long continuousFireTicks,
            long stowedTicks,
            Map<TimerSignal, Long> timers,
            List<NearbySnapshot> nearby,
            WorldSnapshot world
    ) {
        /**
         * Used when no player facts were captured: known is false and the fractions are -1, so any
         * PlayerConditions other than ANY fails.
         */
        private static final PlayerSnapshot UNKNOWN = new PlayerSnapshot(
                false, -1, -1, false, false, false,
                false, 0, 0, 0, -1,
                false, false, null, null, 0, 0, 0,
                Map.of(), List.of(), WorldSnapshot.UNKNOWN
        );

        /**
         * Builds a snapshot without world facts, attaching WorldSnapshot.UNKNOWN.
         */
        public PlayerSnapshot(
                final boolean known,
                final double healthFraction,
                final double effectiveHealthFraction,
                final boolean crouching,
                final boolean sprinting,
                final boolean airborne,
                final boolean moving,
                final long movingTicks,
                final long stationaryTicks,
                final long airborneTicks,
                final double ammoFraction,
                final boolean fullMagazine,
                final boolean emptyMagazine,
                @Nullable final String fireMode,
                @Nullable final String fireModeType,
                final long heldTicks,
                final long continuousFireTicks,
                final long stowedTicks,
                @NotNull final Map<TimerSignal, Long> timers,
                @NotNull final List<NearbySnapshot> nearby
        ) {
            this(
                    known,
                    healthFraction,
                    effectiveHealthFraction,
                    crouching,
                    sprinting,
                    airborne,
                    moving,
                    movingTicks,
                    stationaryTicks,
                    airborneTicks,
                    ammoFraction,
                    fullMagazine,
                    emptyMagazine,
                    fireMode,
                    fireModeType,
                    heldTicks,
                    continuousFireTicks,
                    stowedTicks,
                    timers,
                    nearby,
                    WorldSnapshot.UNKNOWN
            );
        }

        public PlayerSnapshot {
            // Collections are copied and fire-mode names lower-cased, so matching against the
            // lower-cased names from parseFireModeNames is a plain equality test.
            timers = timers.isEmpty()?Map.of():Map.copyOf(timers);
            nearby = nearby.isEmpty()?List.of():List.copyOf(nearby);
            fireMode = fireMode==null ? null:fireMode.toLowerCase(java.util.Locale.ROOT);
            fireModeType = fireModeType==null ? null:fireModeType.toLowerCase(java.util.Locale.ROOT);
        }

        public long ticksSince(@NotNull final TimerSignal signal) {
            // -1 means the signal has no recorded time; TimerRange.matches fails on it.
            return this.timers.getOrDefault(signal, -1L);
        }

        @Nullable
        public String fireMode() {
            return this.fireMode;
        }

        @Nullable
        public String fireModeType() {
            return this.fireModeType;
        }
    }

    /** One live entity near the player with the small primitive facts nearby-entity conditions need. */
    public record NearbySnapshot(
            @NotNull EntityType<?> type,
            boolean hostile,
            double distanceSqr
    ) {
        @NotNull
        public EntityType<?> type() {
            return this.type;
        }
    }

    /**
     * The kind of ricochet a projectile leg continues with.
     */
    public enum RicochetMode {
        /**
         * Read from the ricochetMode condition and compared with the continuation snapshot.
         */
        BLOCK_BOUNCE,
        ENTITY_CHAIN,
        ENTITY_REFLECT;

        @Nullable
        private static RicochetMode parse(@Nullable String declared) {
            // Blank and unknown text both give null; the caller tells them apart by whether text
            // was declared.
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
        /**
         * Read from the originalHitType condition and parsed like RicochetMode.
         */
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

    /**
     * How a projectile leg continued: ricochet kind, original hit, penetration distance, and the
     * penetrated block with its tags.
     */
    public record ContinuationSnapshot(
            @Nullable RicochetMode ricochetMode,
            @Nullable OriginalHitType originalHitType,
            double penetrationDistance,
            @Nullable ResourceLocation penetratedBlock,
            Set<ResourceLocation> penetratedBlockTags
    ) {
        /**
         * No continuation: both kinds null and a distance of -1, which fails any declared
         * penetration-distance bound.
         */
        private static final ContinuationSnapshot NONE = new ContinuationSnapshot(null, null, -1,null,Set.of());

        public ContinuationSnapshot {
            // Tags are copied, or replaced by the shared empty set.
            penetratedBlockTags=penetratedBlockTags.isEmpty()?Set.of():Set.copyOf(penetratedBlockTags);
        }

        /**
         * Builds a snapshot with no penetrated block.
         */
        public ContinuationSnapshot(
                @Nullable final RicochetMode ricochetMode,
                @Nullable final OriginalHitType originalHitType,
                final double penetrationDistance
        ) {
            this(ricochetMode,originalHitType,penetrationDistance,null,Set.of());
        }

        @NotNull
        public static ContinuationSnapshot none() {
            return NONE;
        }

        public boolean matchesPenetratedBlock(@NotNull final ReferenceSelection selection) {
            // With nothing selected, every snapshot passes.
            if (selection.isEmpty()) return true;
            // Once any entry is selected, a snapshot without a penetrated block fails, even for a
            // selection with only noneOf entries.
            if (this.penetratedBlock==null) return false;
            // Every allOf entry must hold. Tag entries test the block's tags and plain ids test
            // the block itself.
            for (final RegistryReference reference:selection.allOf()) {
                if (!this.isPenetratedBlock(reference)) return false;
            }
            // An empty anyOf imposes nothing; a non-empty one needs at least one match.
            if (!selection.anyOf().isEmpty()&&selection.anyOf().stream().noneMatch(this::isPenetratedBlock)) return false;
            // No noneOf entry may match.
            return selection.noneOf().stream().noneMatch(this::isPenetratedBlock);
        }

        private boolean isPenetratedBlock(@NotNull final RegistryReference reference) {
            return reference.tag()
                    ?this.penetratedBlockTags.contains(reference.id())
                    :reference.id().equals(this.penetratedBlock);
        }
    }

    /**
     * The damage figures of a hit, raw and before and after mitigation.
     */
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
        @Nullable
        public DamageSource source() {
            return this.source;
        }

        /**
         * Damage not known: every figure is -1 and known is false, so DamageConditions other than
         * ANY fails.
         */
        private static final DamageSnapshot UNKNOWN = new DamageSnapshot(
                false,-1,-1,-1,-1,-1,-1,-1,-1,null,false
        );
    }

    /**
     * All facts a condition may read for one event. Each with* method returns a new Evaluation
     * with one part replaced, so callers build it step by step from the short constructor.
     */
    public record Evaluation(
            boolean aiming,
            boolean stationary,
            long aimTicks,
            int ammo,
            int ammoBeforeShot,
            int shotIndex,
            int repeatIndex,
            long magazineId,
            int ammoBeforeReload,
            double distance,
            boolean headshot,
            boolean critical,
            boolean hit,
            boolean miss,
            int stacks,
            @Nullable HitRegion hitRegion,
            PlayerSnapshot player,
            TargetSnapshot target,
            EventCounter eventCounter,
            Set<TimerSignal> currentEvents,
            ContinuationSnapshot continuation,
            DamageSnapshot damage
    ) {
        public Evaluation {
            // The current-event set is copied so later changes made by the caller do not leak in.
            currentEvents=currentEvents.isEmpty()?Set.of():Set.copyOf(currentEvents);
        }

        /**
         * Shot-level facts only: hit region null, and player, target, continuation and damage set
         * to their unknown values, with an EventCounter that counts nothing.
         */
        public Evaluation(
                final boolean aiming,
                final boolean stationary,
                final long aimTicks,
                final int ammo,
                final int ammoBeforeShot,
                final int shotIndex,
                final int repeatIndex,
                final long magazineId,
                final int ammoBeforeReload,
                final double distance,
                final boolean headshot,
                final boolean critical,
                final boolean hit,
                final boolean miss,
                final int stacks
        ) {
            this(
                    aiming,
                    stationary,
                    aimTicks,
                    ammo,
                    ammoBeforeShot,
                    shotIndex,
                    repeatIndex,
                    magazineId,
                    ammoBeforeReload,
                    distance,
                    headshot,
                    critical,
                    hit,
                    miss,
                    stacks,
                    null,
                    PlayerSnapshot.UNKNOWN,
                    TargetSnapshot.UNKNOWN,
                    EventCounter.NONE,
                    Set.of(),
                    ContinuationSnapshot.NONE,
                    DamageSnapshot.UNKNOWN
            );
        }

        @NotNull
        public Evaluation withStacks(final int value) {
            // Replaces only the stack count.
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    value,
                    this.hitRegion,
                    this.player,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    this.damage
            );
        }

        @NotNull
        public Evaluation withShot(@Nullable final ShotContext shot) {
            // A null shot returns this same instance.
            if (shot==null) return this;
            // ammo takes the shot's ammoAfter and ammoBeforeShot its ammoBefore; shot index,
            // repeat index and magazine id are replaced too.
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    shot.ammoAfter(),
                    shot.ammoBefore(),
                    shot.shotIndex(),
                    shot.repeatIndex(),
                    shot.magazineId(),
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    this.player,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    this.damage
            );
        }
        @NotNull
        public Evaluation withHitRegion(@NotNull final HitRegion value) {
            // headshot is derived from the region, so any region other than HEAD also clears a
            // headshot flag set earlier.
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    value==HitRegion.HEAD,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    value,
                    this.player,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    this.damage
            );
        }
        @NotNull
        public Evaluation withPlayer(@NotNull final PlayerSnapshot value) {
            // Replaces only the player snapshot.
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    value,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    this.damage
            );
        }
        @NotNull
        public Evaluation withTarget(@NotNull final TargetSnapshot value) {
            // Replaces only the target snapshot.
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    this.player,
                    value,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    this.damage
            );
        }

        @NotNull
        public Evaluation withEventContext(@NotNull final EventCounter counter, @NotNull final Set<TimerSignal> current) {
            // Replaces the counter and the set of events happening now; EventWindow.matches reads
            // both.
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    this.player,
                    this.target,
                    counter,
                    current,
                    this.continuation,
                    this.damage
            );
        }

        @NotNull
        public Evaluation withContinuation(@NotNull final ContinuationSnapshot value) {
            // Replaces only the continuation snapshot.
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    this.player,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    value,
                    this.damage
            );
        }

        @NotNull
        public Evaluation withDamage(@NotNull final DamageSnapshot value) {
            // Replaces only the damage snapshot.
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    this.player,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    value
            );
        }
    }

    /** Primitive facts from a concrete living target; {@code known=false} when no target was available. */
    public record TargetSnapshot(
            boolean known, @Nullable EntityType<?> type, double healthFraction, double armor,
            boolean wearingArmor, boolean onFire, boolean frozen, boolean wet, boolean airborne,
            boolean blocking, boolean aggressive, boolean targetingShooter,
            Set<ResourceLocation> effects, Set<ResourceLocation> effectTags,
            @Nullable UUID id, GeometrySnapshot geometry) {
        /**
         * No target: known false, fractions and armor -1, no id, and unknown geometry.
         */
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
            // Fills the id with null and the geometry with GeometrySnapshot.UNKNOWN.
            this(known, type, healthFraction, armor, wearingArmor, onFire, frozen, wet,
                    airborne, blocking, aggressive, targetingShooter, effects, effectTags,
                    null, GeometrySnapshot.UNKNOWN);
        }

        public TargetSnapshot {
            // Effect ids and tags are copied, or replaced by the shared empty set.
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
        /**
         * Unknown geometry: -1 for the facing angle and speed; GeometryConditions fails on it
         * because known is false.
         */
        public static final GeometrySnapshot UNKNOWN = new GeometrySnapshot(false, -1, 0, -1);
    }

    /** Four-way time-of-day bucket. {@link #of} maps a day time to its bucket and {@link #parse}
     *  reads a configured name. */
    public enum TimeOfDay {
        DAY, DUSK, NIGHT, DAWN;

        @NotNull
        public static TimeOfDay of(final long dayTime) {
            // floorMod keeps negative times in range. Example: 36500 wraps to 12500, which is
            // DUSK; 23500 is DAWN; -1000 becomes 23000, also DAWN.
            final long timeOfDay = Math.floorMod(dayTime, 24_000L);
            if (timeOfDay < 12_000L) return DAY;
            if (timeOfDay < 13_000L) return DUSK;
            return timeOfDay < 23_000L ? NIGHT : DAWN;
        }

        @Nullable
        private static TimeOfDay parse(@Nullable final String value) {
            // Blank and unknown text both give null; WorldConditions.parse throws when text was
            // declared but not recognised.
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
        /**
         * Read from the weather condition and parsed like TimeOfDay.
         */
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

    /** Whether an event belongs to the held weapon or to the player. A blank name means WEAPON. */
    public enum EventScope {
        /**
         * Scopes an event window may count in.
         */
        WEAPON, PLAYER;

        @Nullable
        private static EventScope parse(@Nullable final String value) {
            // Blank or absent means WEAPON; unknown text gives null, which EventWindow.parse
            // rejects.
            if (value == null || value.isBlank()) return WEAPON;
            try {
                return EventScope.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (final IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** A target-window request: which event, in which scope, over how many ticks. */
    public record TargetWindowSpec(TimerSignal event, EventScope scope, int withinTicks) {
    }

    /** Target-distinct facts over the current retained window. */
    public record TargetWindowMetrics(int distinctTargets, int currentTargetCount, int sameTargetStreak) {
        /**
         * No retained history: all three counts are 0.
         */
        private static final TargetWindowMetrics EMPTY = new TargetWindowMetrics(0, 0, 0);
    }

    /** Event names that may be timer references. Each maps to the JSON name suffix used for its
     *  `minTicksSince&lt;Suffix&gt;` / `maxTicksSince&lt;Suffix&gt;` keys. */
    public enum TimerSignal {
        /**
         * Each suffix forms condition keys such as minTicksSinceKill and
         * maxTicksSinceDamageResolved.
         */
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
            // Only these three may carry distinct-target or same-target-streak bounds in an event
            // window.
            return this == HIT || this == HEADSHOT || this == KILL;
        }

        @Nullable
        private static TimerSignal parse(@Nullable final String value) {
            // Null for blank or unknown text; EventWindow.parse turns that into an error.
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
        /**
         * nearbyRadius is clamped to at most 32, and defaults to 8 when enemy-count bounds are set
         * without a radius.
         */
        private static final double DEFAULT_NEARBY_RADIUS = 8;
        private static final double MAX_NEARBY_RADIUS = 32;

        /**
         * The all-pass instance. parse returns this very object for a block with no player
         * clauses, so matches can test identity first.
         */
        private static final PlayerConditions ANY = new PlayerConditions(
                null, null, false, null, null, null, null, null, null, null,
                null, null, null, null, List.of(), List.of(), null, null, null, null, null, null, null,
                ResourceSelection.EMPTY, null, null, Map.of());

        /**
         * Accepted fireModeType values, compared after lower-casing.
         */
        private static final Set<String> FIRE_MODE_TYPES = Set.of("single", "automatic", "burst");

        public PlayerConditions {
            // Collections are copied, or replaced by shared empty ones.
            timers = timers.isEmpty() ? Map.of() : Map.copyOf(timers);
            fireModes = fireModes.isEmpty() ? List.of() : List.copyOf(fireModes);
            fireModeTypes = fireModeTypes.isEmpty() ? List.of() : List.copyOf(fireModeTypes);
        }

        @NotNull
        private static PlayerConditions parse(@NotNull JsonObject json) {
            // Holds entries only for signals with at least one bound, in TimerSignal order.
            EnumMap<TimerSignal, TimerRange> timers = new EnumMap<>(TimerSignal.class);
            for (final TimerSignal signal : TimerSignal.values()) {
                // Negative tick bounds are raised to 0. Example: minTicksSinceKill 40 with no max
                // gives a range of 40 and up.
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
            // Canonicalises an empty block to ANY so the identity check in matches short-circuits.
            return parsed.equals(ANY) ? ANY : parsed;
        }

        /** Fire-mode names given as one string or a JSON array of alternatives, trimmed and lower-cased. */
        @NotNull
        private static List<String> parseFireModeNames(@NotNull JsonObject json, @NotNull String key) {
            JsonElement value = json.get(key);
            // Absent or JSON null means no restriction.
            if (value == null || value.isJsonNull()) return List.of();

            List<String> names = new ArrayList<>();
            // An array lists alternatives; a single string is one alternative.
            if (value.isJsonArray()) {
                for (final JsonElement element : value.getAsJsonArray())
                    addFireModeName(names, element, key);
            } else addFireModeName(names, value, key);
            return names.isEmpty() ? List.of() : List.copyOf(names);
        }

        private static void addFireModeName(
                @NotNull List<String> names, @NotNull JsonElement value, @NotNull String key) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                // Non-string entries are logged and skipped.
                LOGGER.warn("condition '{}' expects a fire mode name or a list of them, ignoring: {}", key, value);
                return;
            }
            String name = value.getAsString().trim().toLowerCase(Locale.ROOT);
            // Blank names are dropped after trimming and lower-casing.
            if (!name.isEmpty()) names.add(name);
        }

        @NotNull
        private static List<String> parseFireModeTypes(@NotNull JsonObject json) {
            // Types are read like fire-mode names and then checked against FIRE_MODE_TYPES.
            List<String> raw = parseFireModeNames(json, "fireModeType");
            if (raw.isEmpty()) return List.of();

            List<String> accepted = new ArrayList<>(raw.size());
            for (final String type : raw) {
                // Unknown types are logged and dropped; if none remain, the condition imposes
                // nothing.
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
            // Absent or non-finite radii give null, which effectiveNearbyRadius reads as the
            // default of 8.
            if (radius == null || !Double.isFinite(radius)) return null;
            // Example: 50 becomes 32 and 0.5 becomes 1.
            return Math.max(1, Math.min(MAX_NEARBY_RADIUS, radius));
        }

        /** The radius a snapshot must scan for this condition. Zero means nearby entities are never
         *  looked at. */
        public double demandedNearbyRadius() {
            // A radius alone demands nothing; only a minimum or maximum enemy count makes the scan
            // needed.
            return this.minNearbyEnemies == null && this.maxNearbyEnemies == null ? 0
                    : this.effectiveNearbyRadius();
        }

        public double effectiveNearbyRadius() {
            // Falls back to the default of 8 when no radius was given.
            return this.nearbyRadius == null ? DEFAULT_NEARBY_RADIUS : this.nearbyRadius;
        }

        public boolean isAny() {
            // Compares by value, so a separately built all-null instance also counts as ANY.
            return this.equals(ANY);
        }

        public boolean matches(@NotNull final PlayerSnapshot snapshot) {
            // Identity short-circuit for the shared all-pass instance.
            if (this == ANY) return true;
            // Any declared clause fails on an unknown snapshot.
            if (!snapshot.known) return false;

            // includeAbsorption selects the effective health fraction instead of the plain one.
            final double health = this.includeAbsorption
                    ? snapshot.effectiveHealthFraction : snapshot.healthFraction;
            // A health bound, and any ammo bound or magazine flag, first requires its fraction to
            // be at least 0, so the -1 of an unknown value fails them. Every other clause passes
            // when its field is null.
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
            // An empty list accepts any mode, even a null one; otherwise the snapshot's mode must
            // be listed.
            return accepted.isEmpty() || actual != null && accepted.contains(actual);
        }

        /** Counts in-range entities that pass the filter, stopping early once the bound is decided. */
        private boolean matchesNearby(@NotNull PlayerSnapshot snapshot) {
            // With no enemy-count bound, nearby entities are not counted.
            if (this.minNearbyEnemies == null && this.maxNearbyEnemies == null) return true;
            double radius = this.effectiveNearbyRadius();
            // Compares squared distances, so no square root is taken per entity.
            double radiusSqr = radius * radius;

            int counted = 0;
            for (final NearbySnapshot nearby : snapshot.nearby) {
                // Entities outside the radius or failing the filter are not counted.
                if (nearby.distanceSqr() > radiusSqr || !this.matchesNearbyFilter(nearby)) continue;
                ++counted;
                // With a maximum, the loop stops as soon as the count exceeds it. Example: max 3
                // with five hostile entities in range fails on the fourth. With only a minimum, it
                // stops with success once the minimum is reached.
                if (this.maxNearbyEnemies != null) {
                    if (counted > this.maxNearbyEnemies) return false;
                } else if (counted >= this.minNearbyEnemies) return true;
            }
            // Reached when the entities ran out first; both declared bounds are checked on the
            // final count.
            return (this.minNearbyEnemies == null || counted >= this.minNearbyEnemies)
                    && (this.maxNearbyEnemies == null || counted <= this.maxNearbyEnemies);
        }

        /** Without buckets only hostile entities count. */
        private boolean matchesNearbyFilter(@NotNull NearbySnapshot nearby) {
            // With buckets, the hostile flag is ignored and only the type's bucket tags decide.
            return this.nearbyBuckets.isEmpty()
                    ? nearby.hostile()
                    : TargetConditions.matchesBuckets(nearby.type(), this.nearbyBuckets);
        }

        private boolean matchesTimers(@NotNull final PlayerSnapshot snapshot) {
            for (final Map.Entry<TimerSignal, TimerRange> timer : this.timers.entrySet()) {
                // Every declared timer must match; a signal with no recorded time fails because
                // ticksSince gives -1.
                if (!timer.getValue().matches(snapshot.ticksSince(timer.getKey()))) return false;
            }
            return true;
        }

        @Nullable
        private static Integer nonNegativeInt(@Nullable final Integer value) {
            // Negative counts become 0.
            return value == null ? null : Math.max(0, value);
        }

        @Nullable
        private static Long nonNegativeLong(@Nullable final Integer value) {
            // Widens the int bound to a long after raising negatives to 0.
            return value == null ? null : (long) Math.max(0, value);
        }
    }

    /**
     * Plain resource ids split into all-of, any-of and none-of lists, used for dimensions and
     * entity buckets.
     */
    public record ResourceSelection(
        List<ResourceLocation> allOf,
        List<ResourceLocation> anyOf,
        List<ResourceLocation> noneOf
    ) {
        private static final ResourceSelection EMPTY = new ResourceSelection(List.of(), List.of(), List.of());

        public ResourceSelection {
            // The lists are copied; List.copyOf rejects null elements.
            allOf = List.copyOf(allOf);
            anyOf = List.copyOf(anyOf);
            noneOf = List.copyOf(noneOf);
        }

        public boolean isEmpty() {
            return allOf.isEmpty() && anyOf.isEmpty() && noneOf.isEmpty();
        }
    }

    /**
     * World-state clauses of a conditions block; null fields and empty selections impose nothing.
     */
    public record WorldConditions(
        @Nullable Integer minLightLevel,
        @Nullable Integer maxLightLevel,
        @Nullable Boolean skyVisible,
        @Nullable Double minY,
        @Nullable Double maxY,
        @Nullable TimeOfDay timeOfDay,
        @Nullable Weather weather,
        ResourceSelection dimensions,
        ReferenceSelection biomes
    ) {
        /**
         * All-pass world conditions; parse returns this instance for a block with no world
         * clauses.
         */
        private static final WorldConditions ANY = new WorldConditions(
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            ResourceSelection.EMPTY,
            ReferenceSelection.EMPTY
        );

        @NotNull
        private static WorldConditions parse(@NotNull JsonObject json) {
            // Unknown timeOfDay or weather text throws; Conditions.parse catches it and refuses
            // the rule.
            String declaredTime = stringOrNull(json, "timeOfDay");
            TimeOfDay timeOfDay = TimeOfDay.parse(declaredTime);
            if (declaredTime != null && timeOfDay == null) {
                throw new IllegalArgumentException("unknown timeOfDay '" + declaredTime + "'");
            }

            String declaredWeather = stringOrNull(json, "weather");
            Weather weather = Weather.parse(declaredWeather);
            if (declaredWeather != null && weather == null) {
                throw new IllegalArgumentException("unknown weather '" + declaredWeather + "'");
            }

            // The selection parsers throw on malformed ids, which likewise refuses the rule.
            WorldConditions parsed = new WorldConditions(
                Conditions.optionalInt(json, "minLightLevel"),
                Conditions.optionalInt(json, "maxLightLevel"),
                Conditions.optionalBoolean(json, "skyVisible"),
                Conditions.optionalDouble(json, "minY"),
                Conditions.optionalDouble(json, "maxY"),
                timeOfDay,
                weather,
                TargetConditions.parseResourceSelection(json.get("dimensions"), "dimensions"),
                TargetConditions.parseReferenceSelection(json.get("biomes"), "biomes")
            );
            // Canonicalises to ANY so matches can short-circuit.
            return parsed.equals(ANY) ? ANY : parsed;
        }

        public boolean isAny() {
            return this.equals(ANY);
        }

        public boolean demandsPosition() {
            // Light, sky, weather and biome clauses need a position; y, time of day and dimension
            // do not.
            return this.minLightLevel != null
                || this.maxLightLevel != null
                || this.skyVisible != null
                || this.weather != null
                || !this.biomes.isEmpty();
        }

        public boolean matches(@NotNull WorldSnapshot snapshot) {
            // Identity short-circuit for the all-pass instance.
            if (this == ANY) {
                return true;
            }
            // Any declared world clause fails when world facts were not captured.
            if (!snapshot.known()) {
                return false;
            }
            // Y bounds, time of day and dimension are checked first because they need no position.
            if (this.minY != null && snapshot.y() < this.minY ||
                this.maxY != null && snapshot.y() > this.maxY) {
                return false;
            }
            if (this.timeOfDay != null && this.timeOfDay != snapshot.timeOfDay()) {
                return false;
            }
            if (!this.dimensions.isEmpty() && !matchesDimension(snapshot.dimension(), this.dimensions)) {
                return false;
            }
            // Without position-bound clauses, a non-positional snapshot is enough.
            if (!this.demandsPosition()) {
                return true;
            }
            // Position-bound clauses fail on a snapshot captured without a position.
            if (!snapshot.positional()) {
                return false;
            }
            return (this.minLightLevel == null || snapshot.lightLevel() >= this.minLightLevel) &&
                (this.maxLightLevel == null || snapshot.lightLevel() <= this.maxLightLevel) &&
                (this.skyVisible == null || this.skyVisible == snapshot.skyVisible()) &&
                (this.weather == null || this.weather == snapshot.weather()) &&
                matchesBiome(snapshot, this.biomes);
        }

        private static boolean matchesDimension(@Nullable ResourceLocation dimension, @NotNull ResourceSelection selection) {
            // A selection with entries cannot match an unknown dimension.
            if (dimension == null) {
                return false;
            }
            // allOf requires every listed id to equal the one current dimension.
            for (ResourceLocation id : selection.allOf()) {
                if (!id.equals(dimension)) {
                    return false;
                }
            }
            // A non-empty anyOf needs the dimension listed, and noneOf must not list it.
            if (!selection.anyOf().isEmpty() && !selection.anyOf().contains(dimension)) {
                return false;
            }
            return !selection.noneOf().contains(dimension);
        }

        private static boolean matchesBiome(@NotNull WorldSnapshot snapshot, @NotNull ReferenceSelection selection) {
            // Biome references work like penetrated blocks: tag entries test the biome's tags and
            // plain ids test the biome itself.
            for (RegistryReference reference : selection.allOf()) {
                if (!isBiome(snapshot, reference)) {
                    return false;
                }
            }
            if (!selection.anyOf().isEmpty() &&
                selection.anyOf().stream().noneMatch(reference -> isBiome(snapshot, reference))) {
                return false;
            }
            return selection.noneOf().stream().noneMatch(reference -> isBiome(snapshot, reference));
        }

        private static boolean isBiome(@NotNull WorldSnapshot snapshot, @NotNull RegistryReference reference) {
            // A snapshot without a biome matches no plain id.
            return reference.tag() ? snapshot.biomeTags().contains(reference.id()) : reference.id().equals(snapshot.biome());
        }

        @Nullable
        public Integer minLightLevel() {
            return this.minLightLevel;
        }

        @Nullable
        public Integer maxLightLevel() {
            return this.maxLightLevel;
        }

        @Nullable
        public Boolean skyVisible() {
            return this.skyVisible;
        }

        @Nullable
        public Double minY() {
            return this.minY;
        }

        @Nullable
        public Double maxY() {
            return this.maxY;
        }

        @Nullable
        public TimeOfDay timeOfDay() {
            return this.timeOfDay;
        }

        @Nullable
        public Weather weather() {
            return this.weather;
        }
    }

    /**
     * Bounds on the relation between shooter and target: facing angle, elevation difference and
     * target speed.
     */
    public record GeometryConditions(
        @Nullable Double minFacingAngle,
        @Nullable Double maxFacingAngle,
        @Nullable Double minElevationDelta,
        @Nullable Double maxElevationDelta,
        @Nullable Double minSpeed,
        @Nullable Double maxSpeed
    ) {
        /**
         * The facing angle behindTarget stands for: true means at least 120, false means at most
         * 120.
         */
        public static final double BEHIND_ANGLE = 120.0D;
        private static final GeometryConditions ANY = new GeometryConditions(
            null, null, null, null, null, null
        );

        @NotNull
        private static GeometryConditions parse(@NotNull JsonObject json) {
            // Explicit facing bounds are read before the behindTarget shorthand.
            Double minFacing = Conditions.optionalDouble(json, "minTargetFacingAngle");
            Double maxFacing = Conditions.optionalDouble(json, "maxTargetFacingAngle");
            Boolean behind = Conditions.optionalBoolean(json, "behindTarget");
            // behindTarget fills only a bound not already given. Example: behindTarget true with
            // maxTargetFacingAngle 170 gives the range 120 to 170.
            if (behind != null) {
                if (behind && minFacing == null) {
                    minFacing = BEHIND_ANGLE;
                } else if (!behind && maxFacing == null) {
                    maxFacing = BEHIND_ANGLE;
                }
            }
            GeometryConditions parsed = new GeometryConditions(
                minFacing,
                maxFacing,
                Conditions.optionalDouble(json, "minElevationDelta"),
                Conditions.optionalDouble(json, "maxElevationDelta"),
                Conditions.optionalDouble(json, "minTargetSpeed"),
                Conditions.optionalDouble(json, "maxTargetSpeed")
            );
            // Canonicalises to ANY.
            return parsed.equals(ANY) ? ANY : parsed;
        }

        public boolean isAny() {
            return this.equals(ANY);
        }

        public boolean matches(@NotNull GeometrySnapshot snapshot) {
            // Identity short-circuit for the all-pass instance.
            if (this == ANY) {
                return true;
            }
            // Any declared geometry clause fails on unknown geometry.
            if (!snapshot.known()) {
                return false;
            }
            // A negative angle, as in UNKNOWN, fails any facing bound.
            if ((this.minFacingAngle != null || this.maxFacingAngle != null) &&
                snapshot.facingAngle() < 0.0D) {
                return false;
            }
            // Example: with minFacingAngle 120, a facing angle of 150 passes and 90 fails.
            return (this.minFacingAngle == null || snapshot.facingAngle() >= this.minFacingAngle) &&
                (this.maxFacingAngle == null || snapshot.facingAngle() <= this.maxFacingAngle) &&
                (this.minElevationDelta == null || snapshot.elevationDelta() >= this.minElevationDelta) &&
                (this.maxElevationDelta == null || snapshot.elevationDelta() <= this.maxElevationDelta) &&
                (this.minSpeed == null || snapshot.speed() >= this.minSpeed) &&
                (this.maxSpeed == null || snapshot.speed() <= this.maxSpeed);
        }

        @Nullable
        public Double minFacingAngle() {
            return this.minFacingAngle;
        }

        @Nullable
        public Double maxFacingAngle() {
            return this.maxFacingAngle;
        }

        @Nullable
        public Double minElevationDelta() {
            return this.minElevationDelta;
        }

        @Nullable
        public Double maxElevationDelta() {
            return this.maxElevationDelta;
        }

        @Nullable
        public Double minSpeed() {
            return this.minSpeed;
        }

        @Nullable
        public Double maxSpeed() {
            return this.maxSpeed;
        }
    }

    /**
     * Clauses about the struck entity: type, buckets, health, armor, status flags, active effects
     * and geometry.
     */
    public record TargetConditions(
        List<ResourceLocation> targetTypes,
        List<ResourceLocation> excludedTargetTypes,
        ResourceSelection targetBuckets,
        @Nullable Double minHealthFraction,
        @Nullable Double maxHealthFraction,
        @Nullable Double minArmor,
        @Nullable Double maxArmor,
        @Nullable Boolean wearingArmor,
        @Nullable Boolean onFire,
        @Nullable Boolean frozen,
        @Nullable Boolean wet,
        @Nullable Boolean airborne,
        @Nullable Boolean blocking,
        @Nullable Boolean aggressive,
        @Nullable Boolean targetingShooter,
        ReferenceSelection effects,
        GeometryConditions geometry
    ) {
        /**
         * All-pass target conditions; its geometry is GeometryConditions.ANY.
         */
        private static final TargetConditions ANY = new TargetConditions(
            List.of(),
            List.of(),
            ResourceSelection.EMPTY,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            ReferenceSelection.EMPTY,
            GeometryConditions.ANY
        );

        public TargetConditions {
            // The type lists are copied; the selections are already immutable records.
            targetTypes = List.copyOf(targetTypes);
            excludedTargetTypes = List.copyOf(excludedTargetTypes);
        }

        @NotNull
        private static TargetConditions parse(@NotNull JsonObject json) {
            // Target type lists are parsed without stripping a leading #, while bucket lists strip
            // it.
            TargetConditions parsed = new TargetConditions(
                parseIds(json.get("targetTypes"), false, "targetTypes"),
                parseIds(json.get("excludedTargetTypes"), false, "excludedTargetTypes"),
                parseResourceSelection(json.get("targetBuckets"), "targetBuckets"),
                Conditions.optionalDouble(json, "minTargetHealthFraction"),
                Conditions.optionalDouble(json, "maxTargetHealthFraction"),
                Conditions.optionalDouble(json, "minTargetArmor"),
                Conditions.optionalDouble(json, "maxTargetArmor"),
                Conditions.optionalBoolean(json, "targetWearingArmor"),
                Conditions.optionalBoolean(json, "targetOnFire"),
                Conditions.optionalBoolean(json, "targetFrozen"),
                Conditions.optionalBoolean(json, "targetWet"),
                Conditions.optionalBoolean(json, "targetAirborne"),
                Conditions.optionalBoolean(json, "targetBlocking"),
                Conditions.optionalBoolean(json, "targetAggressive"),
                Conditions.optionalBoolean(json, "targetTargetingShooter"),
                parseReferenceSelection(json.get("targetEffects"), "targetEffects"),
                GeometryConditions.parse(json)
            );
            // Canonicalises to ANY.
            return parsed.equals(ANY) ? ANY : parsed;
        }

        public boolean isAny() {
            return this.equals(ANY);
        }

        public boolean matches(@NotNull TargetSnapshot snapshot) {
            if (this == ANY) {
                return true;
            }
            // A declared target clause fails when there is no target or its type is null.
            if (!snapshot.known || snapshot.type == null) {
                return false;
            }
            // The type's id is looked up in the Forge entity-type registry to compare with the
            // listed ids.
            ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(snapshot.type);
            // The id and list checks run before the numeric and flag comparisons; an empty
            // targetTypes list admits every type.
            if (typeId == null ||
                !this.targetTypes.isEmpty() && !this.targetTypes.contains(typeId) ||
                this.excludedTargetTypes.contains(typeId) ||
                !matchesBuckets(snapshot.type, this.targetBuckets) ||
                !matchesEffects(snapshot, this.effects)) {
                return false;
            }
            // Every declared bound and flag must hold; the geometry block is checked last.
            return (this.minHealthFraction == null || snapshot.healthFraction >= this.minHealthFraction) &&
                (this.maxHealthFraction == null || snapshot.healthFraction <= this.maxHealthFraction) &&
                (this.minArmor == null || snapshot.armor >= this.minArmor) &&
                (this.maxArmor == null || snapshot.armor <= this.maxArmor) &&
                (this.wearingArmor == null || this.wearingArmor == snapshot.wearingArmor) &&
                (this.onFire == null || this.onFire == snapshot.onFire) &&
                (this.frozen == null || this.frozen == snapshot.frozen) &&
                (this.wet == null || this.wet == snapshot.wet) &&
                (this.airborne == null || this.airborne == snapshot.airborne) &&
                (this.blocking == null || this.blocking == snapshot.blocking) &&
                (this.aggressive == null || this.aggressive == snapshot.aggressive) &&
                (this.targetingShooter == null || this.targetingShooter == snapshot.targetingShooter) &&
                this.geometry.matches(snapshot.geometry);
        }

        private static boolean matchesBuckets(@NotNull EntityType<?> type, @NotNull ResourceSelection selection) {
            // Each bucket id is tested as a tag on the entity type; every allOf tag must be
            // present.
            for (ResourceLocation id : selection.allOf) {
                if (!type.m_204039_(TagKey.m_203882_(Registries.f_256939_, id))) {
                    return false;
                }
            }
            // A non-empty anyOf needs at least one of its tags.
            if (!selection.anyOf.isEmpty() &&
                selection.anyOf.stream().noneMatch(
                    id -> type.m_204039_(TagKey.m_203882_(Registries.f_256939_, id))
                )) {
                return false;
            }
            // No noneOf tag may be present.
            return selection.noneOf.stream().noneMatch(
                id -> type.m_204039_(TagKey.m_203882_(Registries.f_256939_, id))
            );
        }

        private static boolean matchesEffects(@NotNull TargetSnapshot snapshot, @NotNull ReferenceSelection selection) {
            // allOf, anyOf and noneOf work as for buckets; # entries test effect tags and plain
            // ids test effects.
            for (RegistryReference reference : selection.allOf) {
                if (!hasEffect(snapshot, reference)) {
                    return false;
                }
            }
            if (!selection.anyOf.isEmpty() &&
                selection.anyOf.stream().noneMatch(reference -> hasEffect(snapshot, reference))) {
                return false;
            }
            return selection.noneOf.stream().noneMatch(reference -> hasEffect(snapshot, reference));
        }

        private static boolean hasEffect(@NotNull TargetSnapshot snapshot, @NotNull RegistryReference reference) {
            // Checks the tag set or the effect set, depending on how the reference was written.
            return reference.tag ? snapshot.effectTags.contains(reference.id) : snapshot.effects.contains(reference.id);
        }

        @NotNull
        private static ResourceSelection parseResourceSelection(
            @Nullable JsonElement declared,
            @NotNull String field
        ) {
            // Absent or JSON null selects nothing.
            if (declared == null || declared.isJsonNull()) {
                return ResourceSelection.EMPTY;
            }
            // A bare id or an array is shorthand for anyOf. Example: "targetBuckets":
            // "#mod:undead" matches types tagged mod:undead.
            if (!declared.isJsonObject()) {
                return new ResourceSelection(List.of(), parseIds(declared, true, field), List.of());
            }

            // Object form: each of the three lists is optional.
            JsonObject json = declared.getAsJsonObject();
            return new ResourceSelection(
                parseIds(json.get("allOf"), true, field + ".allOf"),
                parseIds(json.get("anyOf"), true, field + ".anyOf"),
                parseIds(json.get("noneOf"), true, field + ".noneOf")
            );
        }

        @NotNull
        private static ReferenceSelection parseReferenceSelection(
            @Nullable JsonElement declared,
            @NotNull String field
        ) {
            // Absent or JSON null selects nothing.
            if (declared == null || declared.isJsonNull()) {
                return ReferenceSelection.EMPTY;
            }
            // A bare value or an array is shorthand for anyOf.
            if (!declared.isJsonObject()) {
                return new ReferenceSelection(List.of(), parseReferences(declared, field), List.of());
            }

            JsonObject json = declared.getAsJsonObject();
            return new ReferenceSelection(
                parseReferences(json.get("allOf"), field + ".allOf"),
                parseReferences(json.get("anyOf"), field + ".anyOf"),
                parseReferences(json.get("noneOf"), field + ".noneOf")
            );
        }

        @NotNull
        private static List<ResourceLocation> parseIds(
            @Nullable JsonElement declared,
            boolean stripTagPrefix,
            @NotNull String field
        ) {
            // Absent or JSON null gives an empty list.
            if (declared == null || declared.isJsonNull()) {
                return List.of();
            }

            List<JsonElement> entries = new ArrayList<>();
            if (declared.isJsonArray()) {
                declared.getAsJsonArray().forEach(entries::add);
            } else {
                entries.add(declared);
            }

            List<ResourceLocation> result = new ArrayList<>();
            for (JsonElement entry : entries) {
                // A bad entry here throws rather than being skipped; Conditions.parse turns that
                // into a refused rule.
                if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException(field + " must contain resource IDs");
                }
                String raw = entry.getAsString().trim();
                // When stripping is asked for, a leading # is removed so tag-written ids read as
                // plain ids.
                if (stripTagPrefix && raw.startsWith("#")) {
                    raw = raw.substring(1);
                }
                ResourceLocation id = ResourceLocation.m_135820_(raw);
                if (id == null) {
                    // An id the parser rejects also throws.
                    throw new IllegalArgumentException(field + " contains invalid resource ID '" + raw + "'");
                }
                result.add(id);
            }
            return result.isEmpty() ? List.of() : List.copyOf(result);
        }

        @NotNull
        private static List<RegistryReference> parseReferences(
            @Nullable JsonElement declared,
            @NotNull String field
        ) {
            if (declared == null || declared.isJsonNull()) {
                return List.of();
            }

            List<JsonElement> entries = new ArrayList<>();
            if (declared.isJsonArray()) {
                declared.getAsJsonArray().forEach(entries::add);
            } else {
                entries.add(declared);
            }

            List<RegistryReference> result = new ArrayList<>();
            for (JsonElement entry : entries) {
                if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException(field + " must contain effect IDs or #effect_tags");
                }
                String raw = entry.getAsString().trim();
                // The leading # decides whether this reference names a tag.
                boolean tag = raw.startsWith("#");
                if (tag) {
                    raw = raw.substring(1);
                }
                ResourceLocation id = ResourceLocation.m_135820_(raw);
                if (id == null) {
                    throw new IllegalArgumentException(field + " contains invalid resource ID '" + raw + "'");
                }
                result.add(new RegistryReference(tag, id));
            }
            return result.isEmpty() ? List.of() : List.copyOf(result);
        }

        @Nullable
        public Double minHealthFraction() {
            return this.minHealthFraction;
        }

        @Nullable
        public Double maxHealthFraction() {
            return this.maxHealthFraction;
        }

        @Nullable
        public Double minArmor() {
            return this.minArmor;
        }

        @Nullable
        public Double maxArmor() {
            return this.maxArmor;
        }

        @Nullable
        public Boolean wearingArmor() {
            return this.wearingArmor;
        }

        @Nullable
        public Boolean onFire() {
            return this.onFire;
        }

        @Nullable
        public Boolean frozen() {
            return this.frozen;
        }

        @Nullable
        public Boolean wet() {
            return this.wet;
        }

        @Nullable
        public Boolean airborne() {
            return this.airborne;
        }

        @Nullable
        public Boolean blocking() {
            return this.blocking;
        }

        @Nullable
        public Boolean aggressive() {
            return this.aggressive;
        }

        @Nullable
        public Boolean targetingShooter() {
            return this.targetingShooter;
        }
    }

    /**
     * Bounds on the event's damage figures, its damage type, and whether the damage was delayed.
     */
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
        /**
         * All-pass instance; every range is DamageRange.ANY.
         */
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
            // range returns the shared ANY instance when both multiplier keys are absent, so
            // identity is enough here.
            return this.traitMultiplier != DamageRange.ANY;
        }

        @NotNull
        private static DamageConditions parse(@NotNull JsonObject conditions) {
            // The trait-multiplier bounds are read from minDamageMultiplier and
            // maxDamageMultiplier.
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
            // Both bounds absent yields the shared ANY instance; otherwise the DamageRange
            // constructor validates them and may throw.
            return min == null && max == null ? DamageRange.ANY : new DamageRange(min, max);
        }

        public boolean isAny() {
            return this.equals(ANY);
        }

        public boolean matches(@NotNull DamageSnapshot damage) {
            // Identity short-circuit for the all-pass instance.
            if (this == ANY)
                return true;
            // Declared damage clauses fail on an unknown snapshot.
            if (!damage.known)
                return false;
            // Each range passes when undeclared; a declared one needs the figure to be at least 0
            // and within bounds.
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
            // With no damage types declared, the source is not consulted.
            if (selection.isEmpty())
                return true;
            // A declared selection fails without a damage source.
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
            // Tag entries test the source against a damage-type tag; plain ids test it against one
            // damage-type key.
            return reference.tag()
                ? source.m_269533_(TagKey.m_203882_(Registries.f_268580_, reference.id))
                : source.m_276093_(ResourceKey.m_135785_(Registries.f_268580_, reference.id));
        }
    }

    /**
     * A pair of optional bounds on one damage figure.
     */
    public record DamageRange(@Nullable Double min, @Nullable Double max) {
        /**
         * Shared undeclared range; matchesKnown accepts any value for it.
         */
        private static final DamageRange ANY = new DamageRange(null, null);

        public DamageRange {
            // Non-finite bounds throw IllegalArgumentException, which refuses the rule during
            // parsing.
            if (min != null && !Double.isFinite(min) || max != null && !Double.isFinite(max))
                throw new IllegalArgumentException("damage range bounds must be finite");
            // Example: min 10 with max 5 throws.
            if (min != null && max != null && min > max)
                throw new IllegalArgumentException("damage range minimum cannot exceed maximum");
        }

        public boolean matchesKnown(double value) {
            // Example: with min 5, 7 passes, 3 fails and the -1 of an unknown figure fails.
            return this == ANY
                || (this.min == null && this.max == null)
                || (value >= 0.0D
                && (this.min == null || value >= this.min)
                && (this.max == null || value <= this.max));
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
        /**
         * Builds a window without target-aware bounds.
         */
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
            // This constructor enforces the 1..1200 range too, so windows built directly obey it
            // as well as parsed ones.
            if (withinTicks <= 0 || withinTicks > MAX_EVENT_WINDOW_TICKS)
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
            // event must name a TimerSignal; scope defaults to WEAPON when blank.
            var event = TimerSignal.parse(stringOrNull(conditions, "event"));
            var scope = EventScope.parse(stringOrNull(conditions, "scope"));
            // withinTicks has no usable default: 0 is refused below, so every window must state
            // it.
            var withinTicks = intOr(conditions, "withinTicks", 0);
            // minCount defaults to 1, meaning at least one event in the window.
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
            if (withinTicks <= 0 || withinTicks > MAX_EVENT_WINDOW_TICKS)
                throw new IllegalArgumentException("eventWindow.withinTicks must be between 1 and 1200");
            // Counts must be non-negative and maxCount at least minCount. Example: minCount 3 with
            // maxCount 2 throws.
            if (minCount < 0 || maxCount != null && (maxCount < 0 || maxCount < minCount))
                throw new IllegalArgumentException("eventWindow has an invalid count range");
            validateRange("distinct-target", minDistinctTargets, maxDistinctTargets);
            validateRange("same-target streak", minSameTargetStreak, maxSameTargetStreak);
            // Any distinct-target or streak bound makes the window target-aware.
            var targetAware = minDistinctTargets != null || maxDistinctTargets != null
                || minSameTargetStreak != null || maxSameTargetStreak != null;
            // Only hit, headshot and kill carry a target, so target-aware bounds on other events
            // throw.
            if (targetAware && !event.hasBuiltInTarget())
                throw new IllegalArgumentException("eventWindow target-aware fields support hit, headshot, or kill");
            // includeCurrent defaults to true, so the triggering event counts toward its own
            // window.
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
            // Asks the evaluation's counter for events of this kind and scope within the window.
            var count = evaluation.eventCounter.count(this.event, this.scope, this.withinTicks);
            // With includeCurrent false, the event happening now is taken off the count when it is
            // among the current events. Example: kill window, minCount 2, counter reports 2 while
            // a kill is current: the count becomes 1 and the window fails.
            var removeCurrent = !this.includeCurrent && evaluation.currentEvents.contains(this.event);
            if (removeCurrent)
                count = Math.max(0, count - 1);
            // A count outside the bounds fails before any target metrics are fetched.
            if (count < this.minCount || this.maxCount != null && count > this.maxCount)
                return false;
            // Without target-aware bounds the count decides alone.
            if (!this.usesTargetHistory())
                return true;
            var currentTarget = evaluation.target.id();
            // Target metrics are fetched only when needed, keyed by the same event, scope and
            // window.
            var metrics = evaluation.eventCounter.targetMetrics(this.targetWindowSpec(), currentTarget);
            var distinctTargets = metrics.distinctTargets;
            var sameTargetStreak = metrics.sameTargetStreak;
            // Removing the current event also adjusts the target figures when the current target
            // is known.
            if (removeCurrent && currentTarget != null) {
                // The current target leaves the distinct count only when this event was its only
                // one. Example: distinct 3 with currentTargetCount 1 becomes 2; with
                // currentTargetCount 2 it stays 3. The streak always loses one.
                if (metrics.currentTargetCount == 1)
                    distinctTargets = Math.max(0, distinctTargets - 1);
                sameTargetStreak = Math.max(0, sameTargetStreak - 1);
            }
            // Distinct bounds apply even without a current target; streak bounds need one and fail
            // without it.
            return inRange(distinctTargets, this.minDistinctTargets, this.maxDistinctTargets)
                && (this.minSameTargetStreak == null && this.maxSameTargetStreak == null
                || currentTarget != null && inRange(sameTargetStreak, this.minSameTargetStreak, this.maxSameTargetStreak));
        }

        public boolean usesTargetHistory() {
            // The same four-bound test parse uses to decide whether the window is target-aware.
            return this.minDistinctTargets != null || this.maxDistinctTargets != null
                || this.minSameTargetStreak != null || this.maxSameTargetStreak != null;
        }

        @NotNull
        public TargetWindowSpec targetWindowSpec() {
            // The key passed to EventCounter.targetMetrics.
            return new TargetWindowSpec(this.event, this.scope, this.withinTicks);
        }

        private static void validateRange(@NotNull String label, @Nullable Integer minimum, @Nullable Integer maximum) {
            // Negative bounds, or a maximum below the minimum, throw with the label in the
            // message.
            if (minimum != null && minimum < 0
                || maximum != null && maximum < 0
                || minimum != null && maximum != null && maximum < minimum)
                throw new IllegalArgumentException("eventWindow has an invalid " + label + " range");
        }

        private static boolean inRange(int value, @Nullable Integer minimum, @Nullable Integer maximum) {
            // Null bounds pass.
            return (minimum == null || value >= minimum) && (maximum == null || value <= maximum);
        }
    }

    /**
     * One {@code allOf}/{@code anyOf}/{@code noneOf}/{@code not} group -- a list of
     * member conditions with the group's logic.
     */
    public record ConditionGroup(@NotNull GroupKind kind, @NotNull List<Conditions> members) {
        /**
         * Members are copied so the group stays immutable.
         */
        public ConditionGroup {
            members = List.copyOf(members);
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
     * Whether a rule runs while its weapon is stowed: NEVER, ALSO as well as when held, or ONLY
     * when stowed.
     */
    public enum StowedMode {
        NEVER,
        ALSO,
        ONLY;

        @Nullable
        private static StowedMode parse(@Nullable JsonElement declared, @NotNull String source, @NotNull String ruleId) {
            // Absent or JSON null means NEVER.
            if (declared == null || declared.isJsonNull())
                return NEVER;
            // A boolean is shorthand: true means ALSO, false means NEVER.
            if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isBoolean())
                return declared.getAsBoolean() ? ALSO : NEVER;
            // Numbers, objects and arrays leave text null and are refused.
            var text = declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()
                ? declared.getAsString().trim()
                : null;
            if (text == null) {
                LOGGER.warn("[{}] combat rule '{}' has a whileStowed that is neither a boolean nor a name", source, ruleId);
                return null;
            }
            try {
                // Names ignore case and accept hyphens; unknown names are logged and give null,
                // which refuses the rule.
                return StowedMode.valueOf(text.toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                LOGGER.warn("[{}] combat rule '{}' has unknown whileStowed '{}', expected never, also, or only", source, ruleId, text);
            }
            return null;
        }
    }

    /** Optional ammo restore: a fixed amount plus a clamped fraction, with a clamped capacity multiplier. */
    public record AmmoRestore(int amount, double fraction, double capacityMultiplier) {
        /**
         * Nothing restored and no capacity change.
         */
        private static final AmmoRestore NONE = new AmmoRestore(0, 0.0D, 1.0D);
        /**
         * Ceiling for maxCapacityMultiplier; larger values are clamped to 10.
         */
        private static final double MAX_CAPACITY_MULTIPLIER = 10.0D;
        /**
         * Ceiling for the restore fraction; larger values are clamped to 10.
         */
        private static final double MAX_FRACTION = 10.0D;

        @NotNull
        private static AmmoRestore parse(
            @Nullable JsonElement declared,
            @NotNull String source,
            @NotNull String ruleId
        ) {
            // Absent or JSON null means no restore.
            if (declared == null || declared.isJsonNull())
                return NONE;
            // A bare number is a fixed amount; negatives and non-numbers become 0, which gives
            // NONE.
            if (!declared.isJsonObject()) {
                var amount = declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isNumber()
                    ? Math.max(0, declared.getAsInt())
                    : 0;
                return amount == 0 ? NONE : new AmmoRestore(amount, 0.0D, 1.0D);
            }
            var object = declared.getAsJsonObject();
            // Negative amounts become 0.
            var amount = Math.max(0, intOr(object, "amount", 0));
            var fraction = parseFraction(object, source, ruleId);
            // Absent leaves the capacity multiplier at 1.
            var rawCapacityMultiplier = Conditions.optionalDouble(object, "maxCapacityMultiplier");
            if (rawCapacityMultiplier != null && !Double.isFinite(rawCapacityMultiplier)) {
                LOGGER.warn("[{}] combat rule '{}' has a non-finite restoreAmmo maxCapacityMultiplier, using 1", source, ruleId);
                // A non-finite multiplier is replaced by 1 with a warning; the amount and fraction
                // are kept.
                return amount == 0 && fraction == 0.0D ? NONE : new AmmoRestore(amount, fraction, 1.0D);
            }
            // Clamped to 1..10. Example: 1.5 stays 1.5, 50 becomes 10 and 0.5 becomes 1.
            var capacityMultiplier = rawCapacityMultiplier == null
                ? 1.0D
                : Math.max(1.0D, Math.min(MAX_CAPACITY_MULTIPLIER, rawCapacityMultiplier));
            // Nothing usable collapses to the shared NONE instance.
            return amount == 0 && fraction == 0.0D && capacityMultiplier == 1.0D
                ? NONE
                : new AmmoRestore(amount, fraction, capacityMultiplier);
        }

        private static double parseFraction(
            @NotNull JsonObject object,
            @NotNull String source,
            @NotNull String ruleId
        ) {
            // fraction takes precedence; percent is read only when fraction is absent. Example:
            // percent 50 gives 0.5.
            var value = Conditions.optionalDouble(object, "fraction");
            if (value == null) {
                var percent = Conditions.optionalDouble(object, "percent");
                value = percent == null ? null : percent / 100.0D;
            }
            if (value == null)
                return 0.0D;
            // Negative or non-finite values are logged and treated as 0.
            if (!Double.isFinite(value) || value < 0.0D) {
                LOGGER.warn("[{}] combat rule '{}' has an unusable restoreAmmo fraction '{}', ignoring it", source, ruleId, value);
                return 0.0D;
            }
            // Large fractions are capped at 10.
            return Math.min(MAX_FRACTION, value);
        }
    }

    /**
     * The full clause set of one conditions block, nested groups included. It is parsed once per
     * rule and then matched against many Evaluations.
     */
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
        // All-pass conditions used when a rule declares none; isAny compares against it by value.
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

        // Groups are copied or replaced by the shared empty list; the other list components are
        // stored as given.
        public Conditions {
            groups = groups.isEmpty() ? List.of() : List.copyOf(groups);
        }

        public boolean isAny() {
            // Value comparison, so a parsed block with no clauses is recognised as ANY.
            return equals(ANY);
        }

        /**
         * Whether matching must consult the penetrated blocks -- a demand that any
         * nested group also contributes to.
         */
        public boolean demandsPenetratedBlock() {
            // A selection at this level is enough; otherwise each group member is searched
            // recursively. The demand and declares methods below all follow this pattern.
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
            // True for any world clause here or in a nested group.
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
            // True when a damage-multiplier bound appears at any depth; parseRule uses it to
            // refuse rules on triggers without a resolved multiplier.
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
            // True when any damage clause appears at any depth.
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
            // True when a position-bound world clause appears at any depth.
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
            // The largest demand over this level and every nested member; 0 when none asks.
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
            // Without groups, the stored list is returned directly.
            if (groups.isEmpty()) {
                return eventWindows;
            }
            // Collects this level's windows, then every member's, depth first.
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
            // Top-level parse; group members are parsed with depth + 1.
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
            // Depth 0 is the rule's own block, so up to eight levels of nested groups are accepted
            // and a ninth is refused.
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

            // Parses every clause in one constructor call. A sub-parser that throws
            // IllegalArgumentException aborts the whole call and lands in the catch below.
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
                // Null makes the caller drop the rule or, inside a group, makes the enclosing
                // level fail too, each level logging as it fails.
                return null;
            }
        }

        @NotNull
        private static List<ConditionGroup> parseGroups(@NotNull JsonObject json,
                                                        @NotNull String owner,
                                                        @NotNull String ruleId,
                                                        int depth) {
            // Created only when a group is present, so the common case allocates nothing.
            List<ConditionGroup> groups = null;
            // Groups are added in the order allOf, anyOf, noneOf; a not group is appended after
            // them.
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
                    // Thrown inside the try of parse, so a member failure becomes a failure of
                    // this whole level.
                    throw new IllegalArgumentException("group '" + key + "' has a malformed member");
                }
                if (!members.isEmpty()) {
                    if (groups == null) {
                        groups = new ArrayList<>(2);
                    }
                    groups.add(new ConditionGroup(kind, members));
                }
            }
            // not is parsed like noneOf and stored as a separate NONE_OF group, so declaring both
            // yields two NONE_OF groups.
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
            // Immutable result, or the shared empty list when no group was declared.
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
            // Absent or JSON null is an empty group, not an error.
            if (element == null || element.isJsonNull()) {
                return List.of();
            }
            List<JsonElement> entries = new ArrayList<>();
            // A single object stands for a one-member group.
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
                // Each member is parsed one level deeper and checked against MAX_GROUP_DEPTH.
                Conditions member = parse(entry.getAsJsonObject(), owner, ruleId, depth + 1);
                if (member == null) {
                    return null;
                }
                members.add(member);
            }
            // A mutable list; ConditionGroup's constructor copies it.
            return members;
        }

        @NotNull
        private static List<EventWindow> parseEventWindows(@NotNull JsonObject json) {
            List<JsonElement> entries = new ArrayList<>();
            // eventWindow and eventWindows may both appear; their windows are combined.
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
                    // A non-object window throws and refuses the rule.
                    throw new IllegalArgumentException("eventWindow entries must be objects");
                }
                result.add(EventWindow.parse(entry.getAsJsonObject()));
            }
            return result.isEmpty() ? List.of() : List.copyOf(result);
        }

        /** Matches everything except the stack bounds. */
        public boolean matchesBase(@NotNull Evaluation value) {
            // Each clause passes when its field is null. Ammo, distance and penetration bounds
            // also need the value to be at least 0, so an unknown -1 fails them. firstRound needs
            // a shot index of at least 1 and is true only for index 1, so firstRound false passes
            // at index 3 but fails at index 0. lastRound needs a shot index of at least 1 and
            // known ammo, and is true only at 0 ammo. Groups, variables, resources, world clauses
            // and stacks are not read here.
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
            // Stack bounds are checked only after every base clause passes.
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
            // Negative bounds are raised to 0.
            return value == null ? null : Math.max(0, value);
        }

        @Nullable
        private static Double nonNegative(@Nullable Double value) {
            // Negative distances are raised to 0.
            return value == null ? null : Math.max(0.0, value);
        }

        // Accepts HitRegion names plus a few shot-style aliases.
        @Nullable
        private static HitRegion parseHitRegion(@Nullable String declared) {
            if (declared == null) {
                return null;
            }
            // Normalised like the enum parsers: trimmed, upper-cased, hyphens turned into
            // underscores.
            String normalized = declared.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            // Shot-style aliases map first: "headshot" to HEAD; "body", "bodyshot" and "torsoshot"
            // to TORSO; "leg" and "legshot" to LEGS. Other text must be a HitRegion name.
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
            // Any primitive is read as a boolean through Gson, so a string other than "true" reads
            // as false.
            return json.has(key) && json.get(key).isJsonPrimitive()
                    ? json.get(key).getAsBoolean() : null;
        }

        @Nullable
        private static Integer optionalInt(@NotNull JsonObject json, @NotNull String key) {
            // Only numeric primitives are read; other values count as absent.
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
     * Everything a rule does when it fires, as parsed by parseEffect.
     */
    public record Effect(
            Expression damageMultiplier,
            int restoreAmmo,
            double restoreAmmoFraction,
            double restoreAmmoCapacityMultiplier,
            int durationTicks,
            int maxStacks,
            int gainStacks,
            boolean trackStacks,
            boolean resetStacks,
            @Nullable SpendStacks spendStacks,
            double stackDecayPerSecond,
            int stackDecayDelayTicks,
            List<AttributeEffect> attributes,
            List<MobEffectGrant> mobEffects,
            List<ResourceLocation> functions,
            List<String> commands,
            SoundCues sounds,
            VisualEffect visuals,
            @Nullable EssenceFlight essence,
            @Nullable OrbDrop dropOrbs,
            @Nullable RepeatRound repeatRound,
            List<VariableMutation> variables,
            List<DamageScaling> damageScaling,
            List<ResourceChange> resourceChanges,
            PBEventRuleBreakers.RuleBreakers ruleBreakers
    ) {
        public boolean changesDamage() {
            // Identity with Expression.ONE, so only the shared default multiplier counts as no
            // change; any scaling entry also counts.
            return damageMultiplier != Expression.ONE || !damageScaling.isEmpty();
        }

        public boolean overfillsMagazine() {
            // True when restoreAmmo declared a maxCapacityMultiplier above 1.
            return restoreAmmoCapacityMultiplier > 1.0;
        }

        public boolean restoresAmmo() {
            // A fixed amount or a positive fraction counts; the capacity multiplier alone does
            // not.
            return restoreAmmo > 0 || restoreAmmoFraction > 0.0;
        }

        public boolean isEmpty() {
            // parseRule refuses rules for which this is true. durationTicks, maxStacks,
            // gainStacks, resetStacks and the capacity multiplier do not count toward an effect.
            return damageMultiplier == Expression.ONE
                    && !restoresAmmo()
                    && !trackStacks
                    && spendStacks == null
                    && stackDecayPerSecond <= 0.0
                    && attributes.isEmpty()
                    && mobEffects.isEmpty()
                    && functions.isEmpty()
                    && commands.isEmpty()
                    && sounds.isEmpty()
                    && visuals.isEmpty()
                    && essence == null
                    && dropOrbs == null
                    && repeatRound == null
                    && variables.isEmpty()
                    && damageScaling.isEmpty()
                    && resourceChanges.isEmpty()
                    && ruleBreakers.isEmpty();
        }

        public boolean hasSustainedMobEffects() {
            // True if any grant is sustainable, meaning sustain is on and it is not aimed at
            // TARGET.
            for (MobEffectGrant grant : mobEffects) {
                if (grant.sustainable()) return true;
            }
            return false;
        }

        public boolean needsTracking(@NotNull ConditionProgram program) {
            // True if any of these is present: explicit tracking, a spend, a gain above one,
            // decay, attributes, visuals, breakers, a stack sound, or a stack condition in the
            // compiled program.
            return trackStacks
                    || spendStacks != null
                    || gainStacks > 1
                    || stackDecayPerSecond > 0.0
                    || !attributes.isEmpty()
                    || !visuals.isEmpty()
                    || !ruleBreakers.isEmpty()
                    || sounds.hasStackCue()
                    || program.hasStackCondition();
        }

        @Nullable
        public SpendStacks spendStacks() {
            return spendStacks;
        }

        @Nullable
        public EssenceFlight essence() {
            return essence;
        }

        @Nullable
        public OrbDrop dropOrbs() {
            return dropOrbs;
        }

        @Nullable
        public RepeatRound repeatRound() {
            return repeatRound;
        }
    }

    /**
     * A parsed sound reference; its SoundEvent is looked up in the Forge registry on first use and
     * then cached, including a failed lookup.
     */
    public static final class SoundCue {
        private final String owner;
        private final String ruleId;
        private final ResourceLocation soundId;
        private final float volume;
        private final float pitch;
        /**
         * Set after the first lookup, whether or not it found a sound.
         */
        private volatile boolean resolved;
        @Nullable
        private volatile SoundEvent sound;

        private SoundCue(
                @NotNull String owner,
                @NotNull String ruleId,
                @NotNull ResourceLocation soundId,
                float volume,
                float pitch
        ) {
            this.owner = owner;
            this.ruleId = ruleId;
            this.soundId = soundId;
            this.volume = volume;
            this.pitch = pitch;
        }

        @Nullable
        public SoundEvent sound() {
            // An unknown sound is logged on the first call only; later calls return the cached
            // null.
            if (!resolved) {
                sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
                if (sound == null) {
                    LOGGER.warn("[{}] combat rule '{}' references unknown sound '{}'", owner, ruleId, soundId);
                }
                resolved = true;
            }
            return sound;
        }

        public ResourceLocation soundId() {
            return soundId;
        }

        public float volume() {
            return volume;
        }

        public float pitch() {
            return pitch;
        }

    }

    /**
     * One parsed combat rule: its source, trigger, conditions, compiled program, effect, and the
     * gating fields read by parseRule.
     */
    public record Rule(
            String owner,
            String id,
            int index,
            Trigger trigger,
            Conditions conditions,
            ConditionProgram program,
            Effect effect,
            Set<ResetSignal> resetOn,
            boolean whenSelected,
            ChanceGate chance,
            int cooldownTicks,
            int priority,
            StackingPolicy stacking,
            @Nullable String stackGroup,
            double stackGroupCap,
            @Nullable String cooldownGroup,
            TraitSynergy synergy,
            @Nullable ResourceLocation ability,
            TraitSelector source,
            Set<ResourceLocation> orbKinds,
            StowedMode whileStowed
    ) {
        public String key() {
            // Identifies a rule by owner, id and position. Example: "my_gun|burst|2". The index
            // keeps two rules with the same id apart.
            return owner + "|" + id + "|" + index;
        }

        public boolean answersActivations() {
            return trigger == Trigger.TRAIT_ACTIVATED;
        }

        public boolean answersOrb(@NotNull ResourceLocation kind) {
            // An empty kind set accepts every orb kind.
            return orbKinds.isEmpty() || orbKinds.contains(kind);
        }

        public boolean answersActivation(
                @NotNull String activatedOwner,
                @Nullable ResourceLocation activatedTrait,
                @NotNull Set<String> activatedCategories
        ) {
            // A rule never answers activations from its own owner. Example: a rule owned by
            // "gun_a" ignores activations reported for "gun_a".
            if (owner.equals(activatedOwner)) return false;
            // Without a source filter, every other owner's activation is answered.
            if (source.isEmpty()) return true;
            // A null trait becomes an empty set, so only categories can match then.
            return source.matchesAny(activatedTrait == null ? Set.of() : Set.of(activatedTrait), activatedCategories);
        }

        public boolean hasSynergy() {
            // recountSynergyGates counts the rules for which this is true.
            return synergy != TraitSynergy.ALWAYS;
        }

        public boolean runsWhileStowed() {
            // ALSO and ONLY run stowed.
            return whileStowed != StowedMode.NEVER;
        }

        public boolean runsWhileHeld() {
            // NEVER and ALSO run while held.
            return whileStowed != StowedMode.ONLY;
        }

        public double demandedNearbyRadius() {
            return conditions.demandedNearbyRadius();
        }

        public boolean demandsPenetratedBlock() {
            return conditions.demandsPenetratedBlock();
        }

        public boolean demandsWorld() {
            return conditions.demandsWorld();
        }

        public boolean demandsWorldPosition() {
            return conditions.demandsWorldPosition();
        }

        @NotNull
        public String damageGroup() {
            // A rule without a stack group forms a group of one, keyed by its own key.
            return stackGroup == null ? key() : stackGroup;
        }

        @Nullable
        public String stackGroup() {
            return stackGroup;
        }

        @Nullable
        public String cooldownGroup() {
            return cooldownGroup;
        }

        @Nullable
        public ResourceLocation ability() {
            return ability;
        }
    }

    /**
     * A parsed attribute modifier spec; its Attribute is looked up in the Forge registry on first
     * use and then cached.
     */
    public static final class AttributeEffect {
        private final String owner;
        private final String ruleId;
        private final ResourceLocation attributeId;
        private final double amount;
        private final AttributeModifier.Operation operation;
        private volatile boolean resolved;
        @Nullable
        private volatile Attribute attribute;

        private AttributeEffect(
                String owner,
                String ruleId,
                ResourceLocation attributeId,
                double amount,
                AttributeModifier.Operation operation
        ) {
            this.owner = owner;
            this.ruleId = ruleId;
            this.attributeId = attributeId;
            this.amount = amount;
            this.operation = operation;
        }

        @Nullable
        public Attribute attribute() {
            // An unknown attribute is logged once; later calls return null without another lookup.
            if (!resolved) {
                attribute = ForgeRegistries.ATTRIBUTES.getValue(attributeId);
                if (attribute == null) {
                    LOGGER.warn("[{}] combat rule '{}' references unknown attribute '{}'", owner, ruleId, attributeId);
                }
                resolved = true;
            }
            return attribute;
        }

        public ResourceLocation attributeId() {
            return attributeId;
        }

        public double amount() {
            return amount;
        }

        public AttributeModifier.Operation operation() {
            return operation;
        }
    }

    /**
     * A parsed mob effect grant with expressions for duration and amplifier; its MobEffect is
     * resolved on first use like the other registry references.
     */
    public static final class MobEffectGrant {
        private final String owner;
        private final String ruleId;
        private final ResourceLocation effectId;
        private final Expression durationTicks;
        private final Expression amplifier;
        private final boolean ambient;
        private final boolean particles;
        private final boolean icon;
        private final ActionTarget target;
        private final boolean sustain;
        private volatile boolean resolved;
        @Nullable
        private volatile MobEffect effect;

        private MobEffectGrant(
                String owner,
                String ruleId,
                ResourceLocation effectId,
                Expression durationTicks,
                Expression amplifier,
                boolean ambient,
                boolean particles,
                boolean icon,
                ActionTarget target,
                boolean sustain
        ) {
            this.owner = owner;
            this.ruleId = ruleId;
            this.effectId = effectId;
            this.durationTicks = durationTicks;
            this.amplifier = amplifier;
            this.ambient = ambient;
            this.particles = particles;
            this.icon = icon;
            this.target = target;
            this.sustain = sustain;
        }

        @Nullable
        public MobEffect effect() {
            if (!resolved) {
                // Looked up once; an unknown effect is logged and cached as null.
                effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
                if (effect == null) {
                    LOGGER.warn("[{}] combat rule '{}' references unknown mob effect '{}'", owner, ruleId, effectId);
                }
                resolved = true;
            }
            return effect;
        }

        public ResourceLocation effectId() {
            return effectId;
        }

        public Expression durationTicks() {
            return durationTicks;
        }

        public Expression amplifier() {
            return amplifier;
        }

        public boolean sustain() {
            return sustain;
        }

        public boolean sustainable() {
            // Grants aimed at TARGET are never sustainable, whatever sustain says.
            return sustain && target != ActionTarget.TARGET;
        }

        public boolean ambient() {
            return ambient;
        }

        public boolean particles() {
            return particles;
        }

        public boolean icon() {
            return icon;
        }

        public ActionTarget target() {
            return target;
        }
    }
}
