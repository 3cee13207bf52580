package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.api.HitRegion;
import org.slf4j.Logger;

/**
 *  A catalogue of rule breakers: behaviours that do not merely swap one
 *  number into the damage pipeline but bend the pipeline's <em>laws</em>.
 *  A shot may ignore immunity, carry its overkill into the next target,
 *  detonate statuses, or be paid for with the shooter's own health.
 *
 *  <p>The empty set is {@link #NONE}; an absent declaration costs no
 *  allocation.</p>
 *
 *  <p><b>Forward compatibility.</b> Parsing is lenient. A breaker key that
 *  this version does not understand is ignored, and a known key with a
 *  malformed value falls back to its defaults or declares nothing rather
 *  than refusing the pack.</p>
 */
public enum PBEventRuleBreakers {
    /**
     * With no constants this enum cannot be instantiated, and it serves only as a holder for the
     * nested types, keys and parsers.
     */
    ;

    /**
     * Only OnTargetDeath.parse logs. Every other parser falls back to defaults, or drops the
     * breaker, silently.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Upper bound for the overheal capacity multiplier, keeping a malformed
     * pack from claiming a practically limitless pool.
     */
    private static final double MAX_CAPACITY_MULTIPLIER = 10.0D;

    /**
     * <b>Overflow crit.</b>  {@code maxTiers} caps the number of bonus crit
     * tiers a hit can release; {@code exponential} switches the tier scaling
     * from linear to exponential.
     */
    public record OverflowCrit(int maxTiers, boolean exponential) {}

    /**
     * <b>Attribute conversion.</b>  A share of each {@code source}
     * attribute is re-expressed as the {@code target} attribute,
     * scaled by {@code ratio}; {@code consumeSource} decides whether the
     * source is used up.
     */
    public record AttributeConversion(ResourceLocation source, ResourceLocation target, double ratio, boolean consumeSource) {}

    /**
     * <b>Magazine snapshot.</b>  Fixes the attributes read when a magazine is loaded,
     * holding them constant for that load regardless of what perks the shooter picks up
     * or loses later.
     */
    public record MagazineSnapshot(List<ResourceLocation> attributes) {}

    /**
     * <b>Overkill carry.</b> A killing blow's excess damage becomes a pending hit
     * that will apply to a later target within {@code expiryTicks}.  {@code maxDamage}
     * caps the carried amount.
     */
    public record OverkillCarry(double fraction, double maxDamage, int expiryTicks, boolean differentTarget) {}

    /**
     * <b>Damage banking.</b> A share ({@code bankFraction}) of mitigated damage is banked,
     * up to {@code maxBank}, and released later at {@code releaseFraction}; the bank
     * expires after {@code expiryTicks}.
     */
    public record DamageBank(double bankFraction, double releaseFraction, double maxBank, int expiryTicks) {}

    /**
     * <b>Health-funded ammunition.</b>  A shot costs {@code cost} of the player's own health
     * and may not dip below the {@code healthFloor}.
     * {@code percentMaxHealth} reads the cost as a share of max health.
     */
    public record HealthFundedAmmo(double cost, boolean percentMaxHealth, double healthFloor) {}

    /**
     * <b>Immunity-window piercing.</b> How a shot bypasses invulnerability frames,
     * per {@link IFrameMode}.
     */
    public enum IFrameMode { PER_SHOT, PER_PROJECTILE, ALWAYS }
    /**
     * The mode is never null from the parser, because an unreadable mode falls back to PER_SHOT.
     */
    public record IFramePiercing(IFrameMode mode) {}

    /**
     * <b>Damage-source override.</b>  The hit lands as the given damage type.
     */
    public record DamageSourceOverride(ResourceLocation type) {}

    /**
     * <b>Post-mitigation clamp.</b>  Bounds the final dealt figure; applied
     *                                after reductions.
     */
    public record DamageClamp(double min, double max) {}

    /**
     * <b>Execution threshold.</b>  A struck target below {@code healthFraction} of its
     * health, or below the absolute {@code health}, is finished outright.
     */
    public record ExecuteThreshold(double healthFraction, double health) {}

    /**
     * <b>Status consumption.</b>  Detonates a status already on the target for
     * {@code flatDamage}, {@code damagePerAmplifier} and {@code damagePerSecond},
     * removing it when {@code consume} is set.
     */
    public record StatusConsumer(ResourceLocation effect, double flatDamage, double damagePerAmplifier,
                                 double damagePerSecond, boolean consume) {}

    /**
     * <b>Delayed damage.</b>  Withholds a {@code fraction} of the dealt damage and releases it after
     * {@code delayTicks}, aggregated when {@code aggregate} is set.
     *
     * <p>When the target dies before the release, {@link OnTargetDeath} decides
     * what happens to the withheld damage.</p>
     */
    public enum OnTargetDeath { FORFEIT, REDIRECT;

        /**
         * Reads {@link #name()} from a name string, tolerating case and
         * surrounding whitespace; anything else falls back to {@code FORFEIT}.
         */
        @NotNull
        static OnTargetDeath parse(@Nullable JsonElement declared) {
            // A missing or null onTargetDeath is the quiet default; only a value that is present
            // but unreadable is logged.
            if (declared == null || declared.isJsonNull()) return FORFEIT;
            if (!declared.isJsonPrimitive() || !declared.getAsJsonPrimitive().isString()) {
                LOGGER.warn("'delayedDamage.onTargetDeath' must be a name, using {}", FORFEIT);
                return FORFEIT;
            }
            // Case and surrounding whitespace are tolerated, but hyphens are not mapped to
            // underscores as normalize does elsewhere. " redirect " parses, but an unknown name
            // logs a warning and gives FORFEIT.
            final String name = declared.getAsString().trim().toUpperCase(Locale.ROOT);
            for (OnTargetDeath value : values()) if (value.name().equals(name)) return value;
            LOGGER.warn("'delayedDamage.onTargetDeath' does not understand '{}', expected one of {}; using {}",
                    declared.getAsString(), Arrays.toString(values()), FORFEIT);
            return FORFEIT;
        }
    }
    /**
     * onTargetDeath is never null from the parser, because unreadable input gives FORFEIT.
     */
    public record DelayedDamage(double fraction, int delayTicks, boolean aggregate, @NotNull OnTargetDeath onTargetDeath) {}

    /**
     * <b>Death burst.</b>  When a struck target dies, it bursts for {@code flatDamage} plus
     * {@code maxHealthFraction} of its max health and {@code overkillFraction} of the overkill,
     * capped by {@code maxDamage}, hitting up to {@code maxTargets} within {@code radius}.
     */
    public record DeathBurst(double flatDamage, double maxHealthFraction, double overkillFraction, double radius, int maxTargets, double maxDamage) {}

    /**
     * <b>Damage link.</b> Up to {@code maxTargets} targets within {@code radius} are linked
     * for {@code durationTicks}, sharing {@code fraction} of each hit.
     */
    public record DamageLink(double fraction, int durationTicks, double radius, int maxTargets) {}

    /**
     * <b>Overheal conversion.</b>  Healing beyond the player's missing health becomes
     * {@code absorption}, {@code ammo} or {@code damage_bank}, at {@code ratio},
     * bounded by {@code cap} and {@code maxCapacityMultiplier}.
     */
    public enum OverhealTarget { ABSORPTION, AMMO, DAMAGE_BANK }
    public record OverhealConversion(OverhealTarget target, double ratio, double cap, double maxCapacityMultiplier) {}

    public record RuleBreakers(@NotNull Map<Key<?>, Object> values) {

        public RuleBreakers {
            // The incoming map is copied, so later changes by the caller cannot reach this
            // declaration. Insertion order, which parse takes from KEYS, is kept for declared()
            // and values().
            values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        /**
         * The parsed value for {@code key} on this declaration, or
         * {@link Key#absent()} when the pack did not declare it.
         */
        @SuppressWarnings("unchecked")
        public <T> T get(@NotNull Key<T> key) {
            final Object value = values.get(key);
            // The unchecked cast holds only while each stored value came from that key's own
            // parser, as parse guarantees. A map built some other way with a mismatched value
            // fails at the caller's assignment, not here.
            return value == null ? key.absent() : (T) value;
        }

        /**
         * True when the pack declared no breaker at all.
         */
        public boolean isEmpty() {
            return values.isEmpty();
        }

        /**
         * Every key this declaration names.
         */
        @NotNull
        public Set<Key<?>> declared() {
            return values.keySet();
        }

        /**
         * Single-value accessors return null when undeclared. The list and map accessors instead
         * return an empty collection, because those keys' absent values are List.of() and
         * Map.of().
         */
        @Nullable public OverflowCrit overflowCrit() { return get(PBEventRuleBreakers.OVERFLOW_CRIT); }
        @NotNull public List<AttributeConversion> attributeConversions() { return get(PBEventRuleBreakers.CONVERT_ATTRIBUTES); }
        @Nullable public MagazineSnapshot snapshotMagazine() { return get(PBEventRuleBreakers.SNAPSHOT_MAGAZINE); }
        @Nullable public OverkillCarry overkillCarry() { return get(PBEventRuleBreakers.OVERKILL_CARRY); }
        @NotNull public Map<HitRegion, HitRegion> hitRegionRewrites() { return get(PBEventRuleBreakers.REWRITE_HIT_REGION); }
        @Nullable public DamageBank damageBank() { return get(PBEventRuleBreakers.BANK_MITIGATED_DAMAGE); }
        @Nullable public HealthFundedAmmo healthFundedAmmo() { return get(PBEventRuleBreakers.HEALTH_FUNDED_AMMO); }
        @Nullable public IFramePiercing iFramePiercing() { return get(PBEventRuleBreakers.PIERCE_IFRAMES); }
        @Nullable public DamageSourceOverride damageSourceOverride() { return get(PBEventRuleBreakers.DAMAGE_SOURCE_OVERRIDE); }
        @Nullable public DamageClamp damageClamp() { return get(PBEventRuleBreakers.POST_MITIGATION_CLAMP); }
        @Nullable public ExecuteThreshold executeThreshold() { return get(PBEventRuleBreakers.EXECUTE_THRESHOLD); }
        @NotNull public List<StatusConsumer> statusConsumers() { return get(PBEventRuleBreakers.CONSUME_STATUS); }
        @Nullable public DelayedDamage delayedDamage() { return get(PBEventRuleBreakers.DELAYED_DAMAGE); }

        @Nullable public DeathBurst deathBurst() { return get(PBEventRuleBreakers.DEATH_BURST); }

        @Nullable public DamageLink damageLink() { return get(PBEventRuleBreakers.DAMAGE_LINK); }

        @Nullable public OverhealConversion overhealConversion() { return get(PBEventRuleBreakers.OVERHEAL_CONVERSION); }

        @NotNull
        public Map<Key<?>, Object> values() {
            return values;
        }
    }

    /**
     * What the firing site must know, beyond the hit itself, for a breaker
     * to fire.
     */
    public enum Requires { NOTHING, TARGET, KILL }

    /**
     * One rule breaker: a stable id, a parser that lifts its value out of the
     * declaration, and the value that means "absent".
     *
     * @param id      the key, and the primary JSON field name
     * @param aliases further JSON spellings accepted for the same key
     * @param parser  lifts the value out of the declaration; it receives every
     *                non-null JSON value and decides shape
     * @param absent  what {@link RuleBreakers#get} returns for an undeclared
     *                key
     * @param requires what the firing site must know for the breaker to fire
     */
    public record Key<T>(@NotNull String id, @NotNull List<String> aliases,
                         @NotNull Function<JsonElement, T> parser, @Nullable T absent,
                         @NotNull Requires requires) {

        public Key {
            // Copied so the alias list cannot change after construction; a null alias list or a
            // null element is rejected here.
            aliases = List.copyOf(aliases);
        }

        /**
         * Every JSON name this key is declared under, id first.
         */
        @NotNull
        public List<String> spellings() {
            // With no aliases the id alone is returned, and no list is built.
            if (aliases.isEmpty()) return List.of(id);
            final List<String> all = new ArrayList<>(aliases.size() + 1);
            all.add(id);
            all.addAll(aliases);
            return all;
        }

        @Override
        public boolean equals(Object other) {
            // Identity is the id alone, so two keys with the same id but different parsers or
            // absents are equal and share one map slot. Every id in KEYS must therefore be unique.
            return this == other || (other instanceof Key<?> key && id.equals(key.id));
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id;
        }
    }

    // -- keys ---------------------------------------------------------------

    public static final Key<OverflowCrit> OVERFLOW_CRIT =
            new Key<>("overflowCrit", List.of(), PBEventRuleBreakers::parseOverflow, null, Requires.NOTHING);

    public static final Key<List<AttributeConversion>> CONVERT_ATTRIBUTES =
            new Key<>("convertAttributes", List.of("convertAttribute"), PBEventRuleBreakers::parseConversions, List.of(), Requires.NOTHING);

    public static final Key<MagazineSnapshot> SNAPSHOT_MAGAZINE =
            new Key<>("snapshotMagazine", List.of(), PBEventRuleBreakers::parseSnapshot, null, Requires.NOTHING);

    public static final Key<OverkillCarry> OVERKILL_CARRY =
            new Key<>("overkillCarry", List.of(), PBEventRuleBreakers::parseOverkill, null, Requires.NOTHING);

    public static final Key<Map<HitRegion, HitRegion>> REWRITE_HIT_REGION =
            new Key<>("rewriteHitRegion", List.of(), PBEventRuleBreakers::parseRegionRewrite, Map.of(), Requires.NOTHING);

    public static final Key<DamageBank> BANK_MITIGATED_DAMAGE =
            new Key<>("bankMitigatedDamage", List.of(), PBEventRuleBreakers::parseDamageBank, null, Requires.NOTHING);

    public static final Key<HealthFundedAmmo> HEALTH_FUNDED_AMMO =
            new Key<>("healthFundedAmmo", List.of(), PBEventRuleBreakers::parseHealthAmmo, null, Requires.NOTHING);

    public static final Key<IFramePiercing> PIERCE_IFRAMES =
            new Key<>("pierceInvulnerabilityFrames", List.of(), PBEventRuleBreakers::parseIFrames, null, Requires.NOTHING);

    public static final Key<DamageSourceOverride> DAMAGE_SOURCE_OVERRIDE =
            new Key<>("damageSourceOverride", List.of(), PBEventRuleBreakers::parseDamageSource, null, Requires.NOTHING);

    public static final Key<DamageClamp> POST_MITIGATION_CLAMP =
            new Key<>("postMitigationClamp", List.of(), PBEventRuleBreakers::parseClamp, null, Requires.NOTHING);

    public static final Key<ExecuteThreshold> EXECUTE_THRESHOLD =
            new Key<>("executeThreshold", List.of(), PBEventRuleBreakers::parseExecute, null, Requires.NOTHING);

    /**
     * Needs a target at the firing site, since the status is read from the struck entity.
     */
    public static final Key<List<StatusConsumer>> CONSUME_STATUS =
            new Key<>("consumeStatus", List.of(), PBEventRuleBreakers::parseStatusConsumers, List.of(), Requires.TARGET);

    public static final Key<DelayedDamage> DELAYED_DAMAGE =
            new Key<>("delayedDamage", List.of(), PBEventRuleBreakers::parseDelayed, null, Requires.TARGET);

    /**
     * Fires only where a kill is known.
     */
    public static final Key<DeathBurst> DEATH_BURST =
            new Key<>("deathBurst", List.of(), PBEventRuleBreakers::parseDeathBurst, null, Requires.KILL);

    public static final Key<DamageLink> DAMAGE_LINK =
            new Key<>("damageLink", List.of(), PBEventRuleBreakers::parseDamageLink, null, Requires.TARGET);

    public static final Key<OverhealConversion> OVERHEAL_CONVERSION =
            new Key<>("overhealConversion", List.of(), PBEventRuleBreakers::parseOverheal, null, Requires.NOTHING);

    /**
     * The shared empty declaration.
     */
    public static final RuleBreakers NONE = new RuleBreakers(Map.of());

    /**
     * Every registered key, in registration order; {@link #parse} walks it.
     */
    public static final List<Key<?>> KEYS = List.of(
            OVERFLOW_CRIT, CONVERT_ATTRIBUTES, SNAPSHOT_MAGAZINE, OVERKILL_CARRY, REWRITE_HIT_REGION,
            BANK_MITIGATED_DAMAGE, HEALTH_FUNDED_AMMO, PIERCE_IFRAMES, DAMAGE_SOURCE_OVERRIDE, POST_MITIGATION_CLAMP,
            EXECUTE_THRESHOLD, CONSUME_STATUS, DELAYED_DAMAGE, DEATH_BURST, DAMAGE_LINK, OVERHEAL_CONVERSION);

    // -- parsing ------------------------------------------------------------

    /**
     * Lifts the rule breakers out of a JSON declaration.  Absent, null, or
     * non-object input parses to {@link #NONE}, and so does a declaration
     * that yields no breaker.
     */
    @NotNull
    public static PBEventRuleBreakers.RuleBreakers parse(@Nullable JsonElement declared) {
        if (declared == null || !declared.isJsonObject()) return NONE;
        final JsonObject json = declared.getAsJsonObject();
        final Map<Key<?>, Object> values = new LinkedHashMap<>();
        for (Key<?> key : KEYS) {
            final JsonElement element = spelt(json, key);
            if (element == null) continue;
            // spelt never returns JSON null, so a parser only ever sees a real value; its own null
            // checks simply make it safe to call directly.
            final Object parsed = key.parser().apply(element);
            if (parsed == null) continue;
            // an empty parse is no declaration
            if (parsed instanceof Collection<?> c && c.isEmpty()) continue;
            if (parsed instanceof Map<?, ?> m && m.isEmpty()) continue;
            values.put(key, parsed);
        }
        return values.isEmpty() ? NONE : new RuleBreakers(values);
    }

    /**
     * The first non-null value among a key's accepted spellings, null-safe.
     */
    @Nullable
    private static JsonElement spelt(@NotNull JsonObject json, @NotNull Key<?> key) {
        // Spellings are tried id first, so when both "convertAttributes" and "convertAttribute"
        // are present the id wins. An explicit JSON null under one spelling does not count and
        // falls through to the next.
        for (String spelling : key.spellings()) {
            JsonElement value = json.get(spelling);
            if (value != null && !value.isJsonNull()) return value;
        }
        return null;
    }

    // -- OVERFLOW_CRIT --------------------------------------------------------------

    @Nullable
    private static OverflowCrit parseOverflow(@Nullable JsonElement declared) {
        if (!enabled(declared)) return null;
        final JsonObject json = object(declared);
        return new PBEventRuleBreakers.OverflowCrit(
                Math.max(1, integer(json, "maxTiers", 5)),
                bool(json, "exponential", false));
    }

    // -- CONVERT_ATTRIBUTES ----------------------------------------------------------------

    @NotNull
    private static List<PBEventRuleBreakers.AttributeConversion> parseConversions(@Nullable JsonElement declared) {
        if (declared == null || declared.isJsonNull()) return List.of();
        final List<JsonElement> entries = new ArrayList<>();
        if (declared.isJsonArray()) declared.getAsJsonArray().forEach(entries::add);
        else entries.add(declared);
        final List<PBEventRuleBreakers.AttributeConversion> result = new ArrayList<>();
        for (JsonElement entry : entries) {
            if (!entry.isJsonObject()) continue;
            final JsonObject json = entry.getAsJsonObject();
            final ResourceLocation source = id(string(json, "source", null));
            final ResourceLocation target = id(string(json, "target", null));
            // An entry needs both ids, and they must differ; a conversion from an attribute onto
            // itself is dropped. A single object is accepted as a one-entry list.
            if (source == null || target == null || source.equals(target)) continue;
            result.add(new PBEventRuleBreakers.AttributeConversion(source, target,
                    number(json, "ratio", 1.0D),
                    bool(json, "consumeSource", false)));
        }
        // Empty results return the shared List.of() so parse can recognise and drop them.
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    // -- SNAPSHOT_MAGAZINE ----------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.MagazineSnapshot parseSnapshot(@Nullable JsonElement declared) {
        if (declared == null || declared.isJsonNull()) return null;
        // Both {"attributes": [...]} and a bare string or array are accepted. When no id survives,
        // nothing is declared.
        final JsonElement attributes = declared.isJsonObject()
                ? declared.getAsJsonObject().get("attributes") : declared;
        final List<ResourceLocation> result = ids(attributes);
        return result.isEmpty() ? null : new PBEventRuleBreakers.MagazineSnapshot(result);
    }

    // -- OVERKILL_CARRY ---------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.OverkillCarry parseOverkill(@Nullable JsonElement declared) {
        if (!enabled(declared)) return null;
        final JsonObject json = object(declared);
        // Amounts are floored at zero, and expiryTicks is at least 1. differentTarget defaults to
        // true.
        return new PBEventRuleBreakers.OverkillCarry(
                nonNegative(number(json, "fraction", 1.0D)),
                nonNegative(number(json, "maxDamage", 100.0D)),
                Math.max(1, integer(json, "expiryTicks", 100)),
                bool(json, "differentTarget", true));
    }

    // -- REWRITE_HIT_REGION ------------------------------------------------------------

    @NotNull
    private static Map<HitRegion, HitRegion> parseRegionRewrite(@Nullable JsonElement declared) {
        if (declared == null || !declared.isJsonObject()) return Map.of();
        final EnumMap<HitRegion, HitRegion> result = new EnumMap<>(HitRegion.class);
        for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
            final HitRegion from = region(entry.getKey());
            final HitRegion to = entry.getValue().isJsonPrimitive()
                    ? region(entry.getValue().getAsString()) : null;
            // Unknown region names, non-primitive values and identity mappings are skipped. Keys
            // that normalize to the same region, such as "head" and "HEAD", collapse into one
            // entry, and the one iterated last wins.
            if (from == null || to == null || from == to) continue;
            result.put(from, to);
        }
        return result.isEmpty() ? Map.of() : Map.copyOf(result);
    }

    // -- BANK_MITIGATED_DAMAGE ---------------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.DamageBank parseDamageBank(@Nullable JsonElement declared) {
        if (!enabled(declared)) return null;
        final JsonObject json = object(declared);
        // All three amounts are floored at zero, and expiryTicks is at least 1.
        return new PBEventRuleBreakers.DamageBank(
                nonNegative(number(json, "bankFraction", 1.0D)),
                nonNegative(number(json, "releaseFraction", 1.0D)),
                nonNegative(number(json, "maxBank", 100.0D)),
                Math.max(1, integer(json, "expiryTicks", 200)));
    }

    // -- HEALTH_FUNDED_AMMO ------------------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.HealthFundedAmmo parseHealthAmmo(@Nullable JsonElement declared) {
        if (!enabled(declared)) return null;
        final JsonObject json = object(declared);
        // The cost defaults to 2.0 and the floor to 1.0; both are floored at zero.
        return new PBEventRuleBreakers.HealthFundedAmmo(
                nonNegative(number(json, "cost", 2.0D)),
                bool(json, "percentMaxHealth", false),
                nonNegative(number(json, "healthFloor", 1.0D)));
    }

    // -- PIERCE_IFRAMES ------------------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.IFramePiercing parseIFrames(@Nullable JsonElement declared) {
        if (!enabled(declared)) return null;
        final String raw = declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()
                ? declared.getAsString() : string(object(declared), "mode", "per_shot");
        try {
            // A bare string is read as the mode itself, so "per-projectile" and {"mode":
            // "PER_PROJECTILE"} both give PER_PROJECTILE after normalize. An enabled non-string,
            // non-object value such as true falls to the "per_shot" default.
            return new PBEventRuleBreakers.IFramePiercing(PBEventRuleBreakers.IFrameMode.valueOf(normalize(raw)));
        } catch (IllegalArgumentException e) {
            // An unreadable mode still means the author meant the rule.
            return new PBEventRuleBreakers.IFramePiercing(PBEventRuleBreakers.IFrameMode.PER_SHOT);
        }
    }

    // -- DAMAGE_SOURCE_OVERRIDE ---------------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.DamageSourceOverride parseDamageSource(@Nullable JsonElement declared) {
        final String raw = declared != null && declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()
                ? declared.getAsString()
                : declared != null && declared.isJsonObject() ? string(declared.getAsJsonObject(), "type", null) : null;
        final ResourceLocation type = id(raw);
        return type == null ? null : new PBEventRuleBreakers.DamageSourceOverride(type);
    }

    // -- POST_MITIGATION_CLAMP -------------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.DamageClamp parseClamp(@Nullable JsonElement declared) {
        // Only an object declares a clamp. A bare true, which enables other breakers, declares
        // nothing here.
        if (declared == null || !declared.isJsonObject()) return null;
        final JsonObject json = declared.getAsJsonObject();
        final double min = nonNegative(number(json, "min", 0.0D));
        final double max = nonNegative(number(json, "max", Double.MAX_VALUE));
        // swapped bounds are reordered rather than refused
        return new PBEventRuleBreakers.DamageClamp(Math.min(min, max), Math.max(min, max));
    }

    // -- EXECUTE_THRESHOLD ----------------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.ExecuteThreshold parseExecute(@Nullable JsonElement declared) {
        if (!enabled(declared)) return null;
        final JsonObject json = object(declared);
        return new PBEventRuleBreakers.ExecuteThreshold(
                clamp(number(json, "healthFraction", 0.1D), 0.0D, 1.0D),
                nonNegative(number(json, "health", 0.0D)));
    }

    // -- CONSUME_STATUS ----------------------------------------------------------------------------

    @NotNull
    private static List<PBEventRuleBreakers.StatusConsumer> parseStatusConsumers(@Nullable JsonElement declared) {
        if (declared == null || declared.isJsonNull()) return List.of();
        final List<JsonElement> entries = new ArrayList<>();
        if (declared.isJsonArray()) declared.getAsJsonArray().forEach(entries::add);
        else entries.add(declared);
        final List<PBEventRuleBreakers.StatusConsumer> result = new ArrayList<>();
        for (JsonElement entry : entries) {
            // Non-object entries and entries without an effect id are skipped. consume defaults to
            // true, so a status is removed unless the entry says otherwise.
            if (!entry.isJsonObject()) continue;
            final JsonObject json = entry.getAsJsonObject();
            final ResourceLocation effect = id(string(json, "effect", null));
            if (effect == null) continue;
            result.add(new PBEventRuleBreakers.StatusConsumer(effect,
                    number(json, "flatDamage", 0.0D),
                    number(json, "damagePerAmplifier", 0.0D),
                    number(json, "damagePerSecond", 0.0D),
                    bool(json, "consume", true)));
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    // -- DELAYED_DAMAGE ---------------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.DelayedDamage parseDelayed(@Nullable JsonElement declared) {
        if (!enabled(declared)) return null;
        final JsonObject json = object(declared);
        return new PBEventRuleBreakers.DelayedDamage(
                clamp(number(json, "fraction", 0.25D), 0.0D, 1.0D),
                Math.max(1, integer(json, "delayTicks", 40)),
                bool(json, "aggregate", true),
                PBEventRuleBreakers.OnTargetDeath.parse(json.get("onTargetDeath")));
    }

    // -- DEATH_BURST --------------------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.DeathBurst parseDeathBurst(@Nullable JsonElement declared) {
        if (!enabled(declared)) return null;
        final JsonObject json = object(declared);
        // Every amount and the radius are floored at zero, and maxTargets is at least 1.
        return new PBEventRuleBreakers.DeathBurst(
                nonNegative(number(json, "flatDamage", 0.0D)),
                nonNegative(number(json, "maxHealthFraction", 0.1D)),
                nonNegative(number(json, "overkillFraction", 1.0D)),
                nonNegative(number(json, "radius", 4.0D)),
                Math.max(1, integer(json, "maxTargets", 8)),
                nonNegative(number(json, "maxDamage", 100.0D)));
    }

    // -- DAMAGE_LINK ----------------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.DamageLink parseDamageLink(@Nullable JsonElement declared) {
        if (!enabled(declared)) return null;
        final JsonObject json = object(declared);
        // fraction is kept within [0, 10], so a linked share may exceed the hit itself.
        // durationTicks is at least 1, and maxTargets is at least 2, so a declared 1 becomes 2.
        return new PBEventRuleBreakers.DamageLink(
                clamp(number(json, "fraction", 0.25D), 0.0D, 10.0D),
                Math.max(1, integer(json, "durationTicks", 100)),
                nonNegative(number(json, "radius", 16.0D)),
                Math.max(2, integer(json, "maxTargets", 4)));
    }

    // -- OVERHEAL_CONVERSION ----------------------------------------------------------------------

    @Nullable
    private static PBEventRuleBreakers.OverhealConversion parseOverheal(@Nullable JsonElement declared) {
        if (!enabled(declared)) return null;
        final JsonObject json = object(declared);
        final String rawTarget = string(json, "target", "absorption");
        final PBEventRuleBreakers.OverhealTarget target;
        try {
            // Unlike the immunity mode, an unknown target drops the whole breaker rather than
            // defaulting. "damage-bank" still matches DAMAGE_BANK through normalize, but "target":
            // 1 reads as "1" and declares nothing.
            target = PBEventRuleBreakers.OverhealTarget.valueOf(normalize(rawTarget));
        }
        catch (IllegalArgumentException ignored) { return null; }
        return new PBEventRuleBreakers.OverhealConversion(
                target,
                nonNegative(number(json, "ratio", 1.0D)),
                nonNegative(number(json, "cap", 20.0D)),
                capacityMultiplier(number(json, "maxCapacityMultiplier", 1.0D)));
    }

    private static double capacityMultiplier(double declared) {
        // Kept within [1, MAX_CAPACITY_MULTIPLIER]; a non-finite value falls back to 1. For
        // example 0.5 becomes 1.0 and 25 becomes 10.0.
        return Double.isFinite(declared)
                ? Math.max(1.0D, Math.min(MAX_CAPACITY_MULTIPLIER, declared))
                : 1.0D;
    }

    // -- shared JSON mechanics ---------------------------------------------------------------------------------------

    /**
     * Any non-null value declares a breaker, except an explicit
     * {@code false}, which disables it.
     */
    private static boolean enabled(@Nullable JsonElement declared) {
        // true, a number, a string or an object all enable the breaker; only an explicit false or
        // a null disables it. So "overkillCarry": true yields OverkillCarry(1.0, 100.0, 100,
        // true), every field at its default.
        return declared != null && !declared.isJsonNull()
                && !(declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isBoolean()
                && !declared.getAsBoolean());
    }

    @NotNull
    private static JsonObject object(@Nullable JsonElement declared) {
        // A non-object declaration becomes an empty object, so every field lookup falls back to
        // its default. This is what turns a bare true into a fully defaulted record.
        return declared != null && declared.isJsonObject() ? declared.getAsJsonObject() : new JsonObject();
    }

    @Nullable
    private static ResourceLocation id(@Nullable String raw) {
        // A null raw string yields null without a call, and every caller tests the result for null
        // before use.
        return raw == null ? null : ResourceLocation.m_135820_(raw);
    }

    @NotNull
    private static List<ResourceLocation> ids(@Nullable JsonElement declared) {
        // A non-string primitive inside an array is read as text; a lone non-string value yields
        // nothing.
        if (declared == null || declared.isJsonNull()) return List.of();
        final List<ResourceLocation> result = new ArrayList<>();
        if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) {
                if (element.isJsonPrimitive()) {
                    final ResourceLocation id = id(element.getAsString());
                    if (id != null) result.add(id);
                }
            }
        } else if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            final ResourceLocation id = id(declared.getAsString());
            if (id != null) result.add(id);
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    @Nullable
    private static HitRegion region(@Nullable String raw) {
        if (raw == null) return null;
        try { return HitRegion.valueOf(normalize(raw)); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    private static String normalize(@NotNull String raw) {
        // For example " per-shot " becomes "PER_SHOT", matching the enum constant names.
        return raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
    }

    private static String string(@NotNull JsonObject json, @NotNull String key, @Nullable String fallback) {
        JsonElement value = json.get(key);
        // Any primitive is read as text, so a number 5 becomes "5" and true becomes "true"; arrays
        // and objects give the fallback.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    private static double number(@NotNull JsonObject json, @NotNull String key, double fallback) {
        JsonElement value = json.get(key);
        // Only JSON numbers count; the string "2.5" falls back to the default rather than being
        // converted.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsDouble() : fallback;
    }

    private static int integer(@NotNull JsonObject json, @NotNull String key, int fallback) {
        JsonElement value = json.get(key);
        // A fractional number is narrowed by getAsInt, so 2.7 reads as 2. The callers' Math.max
        // floors then lift zero or negative results.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsInt() : fallback;
    }

    private static boolean bool(@NotNull JsonObject json, @NotNull String key, boolean fallback) {
        JsonElement value = json.get(key);
        // Only JSON booleans count; the string "true" gives the fallback.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? value.getAsBoolean() : fallback;
    }

    private static double nonNegative(double value) { return Math.max(0.0D, value); }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
