/*
 * Parses datapack JSON files into hit-region overrides and installs the whole set in
 * HitRegionRegistry in one call. replace sorts the files by ID, passes each to parse and collects
 * the results. Any IllegalArgumentException thrown by the small readers below drops only that
 * file, with a warning. parse reads the targets, the leg settings, the per-region damage and the
 * per-region effects, delegating to field helpers. Each helper treats a missing field or JSON null
 * as absent, and throws with a dotted field path when a value is malformed. No parsed state is
 * kept between calls: every replace builds its list from scratch.
 */
package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.api.HitRegionEffect;
import org.bridatro.pointblankevents.api.HitRegionEffectConditions;
import org.bridatro.pointblankevents.api.HitRegionEffectContext;
import org.bridatro.pointblankevents.api.HitRegionEffectScaling;
import org.bridatro.pointblankevents.api.HitRegionProfile;
import org.bridatro.pointblankevents.api.HitRegionRegistry;
import org.slf4j.Logger;

/**
 * Loads datapack hit-region profiles into {@link HitRegionRegistry}.
 */
public enum PBEventHitRegionProfiles {
    /**
     * The enum has no constants, so it can never be instantiated and acts only as a holder for
     * static methods.
     */
    ;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Replace all datapack hit-region overrides with the profiles parsed from the given resources.
     * Invalid profiles are logged and skipped.
     *
     * @param resources datapack JSON resources keyed by file ID
     */
    public static void replace(@NotNull Map<ResourceLocation, JsonElement> resources) {
        // Copying the entries into a list lets them be sorted without touching the caller's map.
        List<Map.Entry<ResourceLocation, JsonElement>> ordered = new ArrayList<>(resources.entrySet());
        // Sorting by the full ID string makes the order of the loaded list, and of the warnings,
        // the same on every reload whatever order the map iterates in. For example, "a:x" comes
        // before "b:a".
        ordered.sort(Comparator.comparing(entry -> entry.getKey().toString()));
        List<HitRegionRegistry.DatapackOverride> loaded = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : ordered) {
            try {
                // A failure anywhere inside parse for this file surfaces here as an
                // IllegalArgumentException and skips only this entry. Entries already added stay
                // in the list.
                loaded.add(parse(entry.getKey(), entry.getValue()));
            } catch (IllegalArgumentException exception) {
                LOGGER.warn("[{}] invalid hit-region profile: {}", entry.getKey(), exception.getMessage());
            }
        }
        // The registry receives only the profiles that parsed, so a pack in which every file is
        // invalid replaces the overrides with an empty list.
        HitRegionRegistry.replaceDatapackOverrides(loaded);
        // The count logged is the number that parsed, which can be lower than resources.size().
        LOGGER.info("[PBEventHitRegionProfiles] Loaded {} hit-region profile(s)", loaded.size());
    }

    @NotNull
    private static HitRegionRegistry.DatapackOverride parse(@NotNull ResourceLocation source,
                                                            @NotNull JsonElement root) {
        // Arrays, primitives and JSON null at the root are all rejected before any field is read.
        if (!root.isJsonObject()) throw new IllegalArgumentException("root must be an object");
        JsonObject json = root.getAsJsonObject();

        // When there is no 'targets' object, the target keys (all, entities, tags, buckets) are
        // read from the root object itself, so both the nested and the flat layout are accepted.
        JsonObject targets = objectOrSelf(json, "targets");
        // A missing 'all' yields null, which is not TRUE, so it counts as false. A non-boolean
        // value throws inside optionalBoolean.
        boolean all = Boolean.TRUE.equals(optionalBoolean(targets, "all"));
        Set<EntityType<?>> entities = parseEntities(targets.get("entities"));
        Set<TagKey<EntityType<?>>> legacyTags = parseTags(targets.get("tags"), "tags");
        BucketSelection declaredBuckets = parseBuckets(targets.get("buckets"));
        // Legacy 'tags' entries are merged with 'buckets.anyOf'. Either list alone therefore means
        // "the entity type is in at least one of these tags". The LinkedHashSet drops an ID that
        // appears in both lists.
        Set<TagKey<EntityType<?>>> anyOfBuckets = new LinkedHashSet<>(legacyTags);
        anyOfBuckets.addAll(declaredBuckets.anyOf());
        // A noneOf list on its own counts as a specific target, so a file that only excludes tags
        // is accepted without 'all: true'.
        boolean hasSpecificTargets = !entities.isEmpty()
                || !declaredBuckets.allOf().isEmpty()
                || !anyOfBuckets.isEmpty()
                || !declaredBuckets.noneOf().isEmpty();
        // Together with the next check, exactly one of the two forms must be present: 'all: true'
        // alone, or at least one entity or bucket list. Neither form throws, and both together
        // throw.
        if (!all && !hasSpecificTargets) {
            throw new IllegalArgumentException("'targets' requires 'all: true', an entity, or an entity-type bucket");
        }
        if (all && hasSpecificTargets) {
            throw new IllegalArgumentException("'targets.all' cannot be combined with entities, tags, or buckets");
        }

        HitRegionProfile.Builder profile = HitRegionProfile.builder();
        Boolean hasLegs = optionalBoolean(json, "hasLegs");
        Double legBoundary = optionalNumber(json, "legBoundaryPercent");
        // Only an explicit false disables legs. true and absent fall through, and then only a
        // legBoundaryPercent changes the builder. For example, 'hasLegs: true' with no boundary
        // calls neither legs nor noLegs.
        if (Boolean.FALSE.equals(hasLegs)) {
            if (legBoundary != null) {
                throw new IllegalArgumentException("'hasLegs: false' cannot be combined with 'legBoundaryPercent'");
            }
            profile.noLegs();
        } else if (legBoundary != null) {
            profile.legs(legBoundary);
        }

        JsonElement damage = json.get("damage");
        if (damage != null && !damage.isJsonNull()) {
            if (!damage.isJsonObject()) throw new IllegalArgumentException("'damage' must be an object");
            // Each key is a region name and each value a multiplier or an object. Keys are handled
            // in the JSON object's own order, so if two keys map to the same region, both are
            // applied to the builder in turn.
            for (Map.Entry<String, JsonElement> entry : damage.getAsJsonObject().entrySet()) {
                // parseRegion is also used for effect keys below, so its "damage region" error
                // message appears for bad effect keys too.
                HitRegion region = parseRegion(entry.getKey());
                parseDamage(profile, region, entry.getValue(), entry.getKey());
            }
        }
        JsonElement effects = json.get("effects");
        if (effects != null && !effects.isJsonNull()) {
            if (!effects.isJsonObject()) throw new IllegalArgumentException("'effects' must be an object keyed by hit region");
            for (Map.Entry<String, JsonElement> entry : effects.getAsJsonObject().entrySet()) {
                HitRegion region = parseRegion(entry.getKey());
                // The dotted path passed down, such as "effects.head", is the prefix used in every
                // error message from the effect parsers.
                profile.effects(region, parseEffects(entry.getValue(), "effects." + entry.getKey()));
            }
        }

        // anyOfBuckets is copied into an immutable set here. The other three sets already come
        // back from their parsers as immutable copies.
        return new HitRegionRegistry.DatapackOverride(
                source, all, entities, declaredBuckets.allOf(),
                Set.copyOf(anyOfBuckets), declaredBuckets.noneOf(), profile.build());
    }

    @NotNull
    private static JsonObject objectOrSelf(@NotNull JsonObject json, @NotNull String field) {
        // A missing or JSON-null field makes the caller fall back to the enclosing object, not to
        // an empty one.
        JsonElement element = json.get(field);
        if (element == null || element.isJsonNull()) return json;
        if (!element.isJsonObject()) throw new IllegalArgumentException("'" + field + "' must be an object");
        return element.getAsJsonObject();
    }

    @NotNull
    private static Set<EntityType<?>> parseEntities(@Nullable JsonElement element) {
        Set<EntityType<?>> result = new LinkedHashSet<>();
        // A single string and an array of strings are both accepted, through parseIds.
        for (ResourceLocation id : parseIds(element, "entities")) {
            // The containsKey check rejects an ID that is well-formed but not registered, so a
            // typo fails the whole file rather than silently targeting nothing.
            if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                throw new IllegalArgumentException("unknown entity type '" + id + "'");
            }
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(id);
            // The null guard means only a resolved entity type is ever added. A duplicate ID
            // collapses in the set.
            if (entityType != null) result.add(entityType);
        }
        return Set.copyOf(result);
    }

    @NotNull
    private static Set<TagKey<EntityType<?>>> parseTags(@Nullable JsonElement element, @NotNull String field) {
        Set<TagKey<EntityType<?>>> result = new LinkedHashSet<>();
        for (ResourceLocation id : parseTagIds(element, field)) {
            // Each ID becomes an entity-type tag key. Nothing here checks whether the tag exists
            // or has members.
            result.add(TagKey.m_203882_(Registries.f_256939_, id));
        }
        return Set.copyOf(result);
    }

    @NotNull
    private static BucketSelection parseBuckets(@Nullable JsonElement element) {
        // An absent 'buckets' yields three empty sets, so it adds no specific targets in parse.
        if (element == null || element.isJsonNull()) return BucketSelection.EMPTY;
        if (!element.isJsonObject()) {
            // A bare string or array under 'buckets' is shorthand for anyOf, the same meaning as
            // the legacy 'tags' field.
            return new BucketSelection(Set.of(), parseTags(element, "buckets"), Set.of());
        }
        JsonObject json = element.getAsJsonObject();
        // Each of allOf, anyOf and noneOf is optional. A missing one becomes an empty set through
        // parseTags.
        return new BucketSelection(
                parseTags(json.get("allOf"), "buckets.allOf"),
                parseTags(json.get("anyOf"), "buckets.anyOf"),
        parseTags(json.get("noneOf"), "buckets.noneOf"));
    }

    @NotNull
    private static List<ResourceLocation> parseIds(@Nullable JsonElement element, @NotNull String field) {
        // A missing value yields an empty list rather than an error, so callers can pass json.get
        // results straight in.
        if (element == null || element.isJsonNull()) return List.of();
        List<ResourceLocation> result = new ArrayList<>();
        if (element.isJsonArray()) {
            // Each array element must itself be an ID string. One bad element throws for the whole
            // field, with the field name in the message.
            for (JsonElement entry : element.getAsJsonArray()) result.add(parseId(entry, field));
        } else {
            result.add(parseId(element, field));
        }
        return List.copyOf(result);
    }

    @NotNull
    private static List<ResourceLocation> parseTagIds(@Nullable JsonElement element, @NotNull String field) {
        // Same shape rules as parseIds, but each entry goes through parseTagId, so a leading '#'
        // is accepted.
        if (element == null || element.isJsonNull()) return List.of();
        List<ResourceLocation> result = new ArrayList<>();
        if (element.isJsonArray()) {
            for (JsonElement entry : element.getAsJsonArray()) result.add(parseTagId(entry, field));
        } else {
            result.add(parseTagId(element, field));
        }
        return List.copyOf(result);
    }

    @NotNull
    private static ResourceLocation parseId(@NotNull JsonElement element, @NotNull String field) {
        // Numbers, booleans, objects and arrays are all rejected. Only JSON string primitives
        // pass.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("'" + field + "' entries must be resource ID strings");
        }
        ResourceLocation id = ResourceLocation.m_135820_(element.getAsString());
        // A null result from the resource-location conversion is reported as a malformed ID, with
        // the raw text echoed in the message.
        if (id == null) throw new IllegalArgumentException("'" + field + "' contains invalid resource ID '" + element.getAsString() + "'");
        return id;
    }

    @NotNull
    private static ResourceLocation parseTagId(@NotNull JsonElement element, @NotNull String field) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("'" + field + "' entries must be entity-type tag IDs");
        }
        String raw = element.getAsString();
        // One leading '#' is stripped, so "#ns:path" and "ns:path" name the same tag. Only the
        // first '#' is removed.
        ResourceLocation id = ResourceLocation.m_135820_(raw.startsWith("#") ? raw.substring(1) : raw);
        if (id == null) {
            throw new IllegalArgumentException("'" + field + "' contains invalid entity-type tag ID '" + raw + "'");
        }
        return id;
    }

    @NotNull
    private static HitRegion parseRegion(@NotNull String raw) {
        // Surrounding whitespace and letter case are ignored, so " head " and "HEAD" look up the
        // same enum name. Locale.ROOT keeps the upper-casing independent of the JVM's default
        // locale.
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        try {
            // "leg" is accepted as an alias, so "Leg" normalises to "LEG" and maps to LEGS. Any
            // other name must match a HitRegion constant exactly.
            return HitRegion.valueOf(normalized.equals("LEG") ? "LEGS" : normalized);
        } catch (IllegalArgumentException exception) {
            // The enum's own exception is replaced so that the log shows the author's original
            // spelling rather than the normalised one.
            throw new IllegalArgumentException("unknown damage region '" + raw + "'");
        }
    }

    private static void parseDamage(@NotNull HitRegionProfile.Builder profile,
                                    @NotNull HitRegion region,
                                    @NotNull JsonElement element,
                                    @NotNull String field) {
        // A bare number is shorthand for a multiplier. For example, "head": 2.0 behaves like
        // "head": {"multiplier": 2.0}.
        if (isNumber(element)) {
            profile.damageMultiplier(region, number(element, "damage." + field));
            return;
        }
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("'damage." + field + "' must be a multiplier number or an object");
        }
        JsonObject json = element.getAsJsonObject();
        Double multiplier = optionalNumber(json, "multiplier");
        Double bonus = optionalNumber(json, "bonusPercent");
        // The two nullness tests being equal means both fields are present or both are missing,
        // and either case throws. For example, {"multiplier": 1.5, "bonusPercent": 20} fails, and
        // so does {}.
        if ((multiplier == null) == (bonus == null)) {
            throw new IllegalArgumentException("'damage." + field + "' requires exactly one of 'multiplier' or 'bonusPercent'");
        }
        if (multiplier != null) {
            profile.damageMultiplier(region, multiplier);
        } else {
            // bonus cannot be null here, because the check above guarantees that exactly one of
            // the two is set.
            profile.damageBonusPercent(region, bonus);
        }
    }

    @NotNull
    private static List<HitRegionEffect> parseEffects(@NotNull JsonElement element, @NotNull String field) {
        List<HitRegionEffect> result = new ArrayList<>();
        // Three shapes are accepted. The first is an array of objects, each naming its effect
        // under "effect".
        if (element.isJsonArray()) {
            for (JsonElement entry : element.getAsJsonArray()) {
                if (!entry.isJsonObject()) throw new IllegalArgumentException("'" + field + "' array entries must be objects");
                JsonObject json = entry.getAsJsonObject();
                JsonElement id = json.get("effect");
                // Each array entry needs a string "effect" field. The same entry object then
                // supplies the settings, and parseEffect ignores the "effect" key itself.
                if (id == null || !id.isJsonPrimitive() || !id.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException("'" + field + "' array entries require an effect ID");
                }
                result.add(parseEffect(id.getAsString(), json, field));
            }
            return List.copyOf(result);
        }
        if (!element.isJsonObject()) throw new IllegalArgumentException("'" + field + "' must be an object or array");
        JsonObject json = element.getAsJsonObject();
        // The second shape is a single object that names its effect under "effect". An "effect"
        // key therefore always takes this path, even in an object that also has other keys.
        if (json.has("effect")) {
            JsonElement id = json.get("effect");
            if (!id.isJsonPrimitive() || !id.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("'" + field + ".effect' must be a resource ID string");
            }
            return List.of(parseEffect(id.getAsString(), json, field));
        }
        // The third shape is an object keyed by effect ID, whose values are either a duration
        // number or a settings object. For example, {"minecraft:slowness": 40} gives one effect
        // with a 40-tick duration and all other defaults.
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            result.add(parseEffect(entry.getKey(), entry.getValue(), field));
        }
        // An empty object, like an empty array, produces an empty list, not an error.
        return List.copyOf(result);
    }

    @NotNull
    private static HitRegionEffect parseEffect(@NotNull String rawId,
                                               @NotNull JsonElement value,
                                               @NotNull String field) {
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        // The ID must parse and also be registered as a mob effect. Either failure is reported
        // with the raw text.
        if (id == null || !ForgeRegistries.MOB_EFFECTS.containsKey(id)) {
            throw new IllegalArgumentException("'" + field + "' references unknown mob effect '" + rawId + "'");
        }
        // The defaults used when the JSON gives only a duration or omits a setting are: 100 ticks,
        // amplifier 0, not ambient, particles and icon shown, certain chance, no conditions and no
        // damage scaling.
        int duration = 100;
        int amplifier = 0;
        boolean ambient = false;
        boolean showParticles = true;
        boolean showIcon = true;
        double chance = 1.0;
        HitRegionEffectConditions conditions = HitRegionEffectConditions.ANY;
        HitRegionEffectScaling scaling = HitRegionEffectScaling.NONE;
        // The numeric shorthand sets only the duration. Chance, conditions and scaling keep their
        // defaults.
        if (isNumber(value)) {
            duration = value.getAsInt();
        } else if (value.isJsonObject()) {
            JsonObject json = value.getAsJsonObject();
            // Each field is optional and falls back to the default above, so {"amplifier": 1}
            // keeps the 100-tick duration.
            duration = intOr(json, "durationTicks", duration);
            amplifier = intOr(json, "amplifier", amplifier);
            ambient = booleanOr(json, "ambient", ambient);
            showParticles = booleanOr(json, "particles", showParticles);
            showIcon = booleanOr(json, "icon", showIcon);
            // The chance field reads "chance" and "chancePercent" together, and is 1.0 when both
            // are missing.
            chance = parseChance(json, field + "." + rawId);
            conditions = parseEffectConditions(json.get("conditions"), field + "." + rawId + ".conditions");
            scaling = parseDamageScaling(json.get("damageScaling"), field + "." + rawId + ".damageScaling");
        } else {
            throw new IllegalArgumentException("'" + field + "." + rawId + "' must be a duration or object");
        }
        return new HitRegionEffect(
                id, chance, duration, amplifier, ambient, showParticles, showIcon, conditions, scaling);
    }

    @NotNull
    private static HitRegionEffectConditions parseEffectConditions(@Nullable JsonElement element,
                                                                   @NotNull String field) {
        if (element == null || element.isJsonNull()) return HitRegionEffectConditions.ANY;
        if (!element.isJsonObject()) throw new IllegalArgumentException("'" + field + "' must be an object");
        JsonObject json = element.getAsJsonObject();
        // A "damage" object carries both a stage and a min/max amount range. A non-object "damage"
        // throws.
        JsonObject nestedDamage = optionalObject(json.get("damage"), field + ".damage");
        HitRegionEffectContext.DamageStage stage = parseDamageStage(
                nestedDamage != null && nestedDamage.has("stage") ? nestedDamage.get("stage") : json.get("damageStage"),
                HitRegionEffectContext.DamageStage.POST_MITIGATION,
                field + ".damage.stage");
        return new HitRegionEffectConditions(
                stage,
                nestedDamage == null
                        ? HitRegionEffectConditions.NumericRange.ANY
                        : parseRange(nestedDamage, field + ".damage", true, false),
                parseDamageTypes(json.get("damageTypes"), field + ".damageTypes"),
                optionalBoolean(json, "critical"),
                parseRange(json.get("distance"), field + ".distance", true, false),
                parseRange(json.get("targetHealthFraction"), field + ".targetHealthFraction", true, true),
                parseRange(json.get("targetHealthAfterFraction"), field + ".targetHealthAfterFraction", true, true));
    }

    @NotNull
    private static HitRegionEffectScaling parseDamageScaling(@Nullable JsonElement element,
                                                             @NotNull String field) {
        if (element == null || element.isJsonNull()) return HitRegionEffectScaling.NONE;
        if (!element.isJsonObject()) throw new IllegalArgumentException("'" + field + "' must be an object");
        JsonObject json = element.getAsJsonObject();
        HitRegionEffectContext.DamageStage stage = parseDamageStage(
                json.get("stage"), HitRegionEffectContext.DamageStage.POST_MITIGATION, field + ".stage");
        String rawMode = optionalString(json, "stepMode");
        // A missing stepMode defaults to FLOOR. A present but unrecognised value makes
        // StepMode.parse return null, which is rejected just below.
        HitRegionEffectScaling.StepMode stepMode = rawMode == null
                ? HitRegionEffectScaling.StepMode.FLOOR
                : HitRegionEffectScaling.StepMode.parse(rawMode);
        if (stepMode == null) {
            throw new IllegalArgumentException("'" + field + ".stepMode' must be floor, round, or ceil");
        }
        Double chancePerStep = optionalNumber(json, "chancePerStep");
        Double percentPerStep = optionalNumber(json, "chancePercentPerStep");
        // The per-step chance can be given as a fraction or as a percent, but not both.
        if (chancePerStep != null && percentPerStep != null) {
            throw new IllegalArgumentException("'" + field
                    + "' cannot combine chancePerStep and chancePercentPerStep");
        }
        return new HitRegionEffectScaling(
                stage,
                numberOr(json, "offset", 0.0),
                numberOr(json, "damagePerStep", 1.0),
                stepMode,
                intOr(json, "maxSteps", 1024),
                chancePerStep != null ? chancePerStep : percentPerStep == null ? 0.0 : percentPerStep / 100.0,
                intOr(json, "durationTicksPerStep", 0),
                intOr(json, "amplifierPerStep", 0),
                numberOr(json, "minChance", 0.0),
                numberOr(json, "maxChance", 1.0),
                intOr(json, "minDurationTicks", 1),
                intOr(json, "maxDurationTicks", Integer.MAX_VALUE),
                intOr(json, "minAmplifier", 0),
                intOr(json, "maxAmplifier", Integer.MAX_VALUE));
    }

    @NotNull
    private static HitRegionEffectConditions.DamageTypeSelection parseDamageTypes(@Nullable JsonElement element,
                                                                                  @NotNull String field) {
        if (element == null || element.isJsonNull()) {
            return HitRegionEffectConditions.DamageTypeSelection.ANY;
        }
        // A bare string or array under "damageTypes" is shorthand for anyOf, mirroring the entity
        // bucket shorthand.
        if (!element.isJsonObject()) {
            return new HitRegionEffectConditions.DamageTypeSelection(
                    List.of(), parseDamageTypeReferences(element, field), List.of());
        }
        JsonObject json = element.getAsJsonObject();
        // Missing allOf, anyOf or noneOf lists become empty lists.
        return new HitRegionEffectConditions.DamageTypeSelection(
                parseDamageTypeReferences(json.get("allOf"), field + ".allOf"),
                parseDamageTypeReferences(json.get("anyOf"), field + ".anyOf"),
                parseDamageTypeReferences(json.get("noneOf"), field + ".noneOf"));
    }

    @NotNull
    private static List<HitRegionEffectConditions.DamageTypeReference> parseDamageTypeReferences(
            @Nullable JsonElement element, @NotNull String field) {
        // A single string and an array of strings are both accepted, and order is kept because the
        // result is a list.
        if (element == null || element.isJsonNull()) return List.of();
        List<HitRegionEffectConditions.DamageTypeReference> result = new ArrayList<>();
        if (element.isJsonArray()) {
            for (JsonElement entry : element.getAsJsonArray()) {
                result.add(parseDamageTypeReference(entry, field));
            }
        } else {
            result.add(parseDamageTypeReference(element, field));
        }
        return List.copyOf(result);
    }

    @NotNull
    private static HitRegionEffectConditions.DamageTypeReference parseDamageTypeReference(
            @NotNull JsonElement element, @NotNull String field) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(
                    "'" + field + "' entries must be damage-type IDs or #tag IDs");
        }
        String raw = element.getAsString();
        // The '#' prefix is recorded as a flag rather than kept in the ID. For example, "#ns:fire"
        // becomes tag=true with ID ns:fire, and "ns:fire" becomes tag=false with the same ID.
        boolean tag = raw.startsWith("#");
        ResourceLocation id = ResourceLocation.m_135820_(tag ? raw.substring(1) : raw);
        if (id == null) {
            throw new IllegalArgumentException(
                    "'" + field + "' contains invalid damage-type reference '" + raw + "'");
        }
        return new HitRegionEffectConditions.DamageTypeReference(tag, id);
    }

    @NotNull
    private static HitRegionEffectConditions.NumericRange parseRange(@Nullable JsonElement element,
                                                                     @NotNull String field,
                                                                     boolean nonNegative,
                                                                     boolean fraction) {
        // A missing range matches any value. Only a non-object value is an error.
        if (element == null || element.isJsonNull()) return HitRegionEffectConditions.NumericRange.ANY;
        // Ranges must be objects, so a bare number such as "distance": 5 is rejected rather than
        // read as an exact match.
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("'" + field + "' must be an object with min and/or max");
        }
        return parseRange(element.getAsJsonObject(), field, nonNegative, fraction);
    }

    @NotNull
    private static HitRegionEffectConditions.NumericRange parseRange(@NotNull JsonObject json,
                                                                     @NotNull String field,
                                                                     boolean nonNegative,
                                                                     boolean fraction) {
        Double min = optionalNumber(json, "min");
        Double max = optionalNumber(json, "max");
        // Either bound may be omitted. Only the bounds that are present are checked, so {"max": 3}
        // is valid and leaves min null.
        if (nonNegative && ((min != null && min < 0.0) || (max != null && max < 0.0))) {
            throw new IllegalArgumentException("'" + field + "' cannot contain negative bounds");
        }
        // With fraction set, {"min": 0.2, "max": 1.5} throws because of max. Together with
        // nonNegative, each bound must lie between 0 and 1.
        if (fraction && ((min != null && min > 1.0) || (max != null && max > 1.0))) {
            throw new IllegalArgumentException("'" + field + "' bounds must be between 0 and 1");
        }
        return new HitRegionEffectConditions.NumericRange(min, max);
    }

    @NotNull
    private static HitRegionEffectContext.DamageStage parseDamageStage(
            @Nullable JsonElement element,
            @NotNull HitRegionEffectContext.DamageStage fallback,
            @NotNull String field) {
        // The caller supplies the fallback, which is POST_MITIGATION in both current uses.
        if (element == null || element.isJsonNull()) return fallback;
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("'" + field + "' must be a string");
        }
        // DamageStage.parse signals an unknown name with null, which becomes the error below
        // listing the accepted spellings.
        HitRegionEffectContext.DamageStage parsed = HitRegionEffectContext.DamageStage.parse(
                element.getAsString());
        if (parsed == null) {
            throw new IllegalArgumentException(
                    "'" + field + "' must be raw, pre_mitigation, or post_mitigation");
        }
        return parsed;
    }

    private static double parseChance(@NotNull JsonObject json, @NotNull String field) {
        JsonElement element = json.get("chance");
        Double percent = optionalNumber(json, "chancePercent");
        // The conflict test uses the raw element, so even "chance": null alongside "chancePercent"
        // throws.
        if (element != null && percent != null) {
            throw new IllegalArgumentException("'" + field + "' cannot combine chance and chancePercent");
        }
        // A percent is divided by 100, so chancePercent 25 gives 0.25.
        if (percent != null) return percent / 100.0;
        if (element == null || element.isJsonNull()) return 1.0;
        // A bare number is used as the fraction directly. Its range is not checked here.
        if (isNumber(element)) return number(element, field + ".chance");
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("'" + field + ".chance' must be a number or object");
        }
        JsonObject chance = element.getAsJsonObject();
        Double base = optionalNumber(chance, "base");
        Double pct = optionalNumber(chance, "percent");
        // The object form needs exactly one of base or percent. {"percent": 40} gives 0.4, and {}
        // or both fields throw.
        if ((base == null) == (pct == null)) {
            throw new IllegalArgumentException("'" + field + ".chance' requires exactly one of base or percent");
        }
        return base != null ? base : pct / 100.0;
    }

    private static int intOr(@NotNull JsonObject json, @NotNull String field, int fallback) {
        JsonElement element = json.get(field);
        if (element == null || element.isJsonNull()) return fallback;
        // Any JSON number is accepted and converted with getAsInt. Strings such as "20" are
        // rejected.
        if (!isNumber(element)) throw new IllegalArgumentException("'" + field + "' must be a number");
        return element.getAsInt();
    }

    private static double numberOr(@NotNull JsonObject json, @NotNull String field, double fallback) {
        // The value goes through optionalNumber, so it must be a finite number when present.
        Double value = optionalNumber(json, field);
        return value == null ? fallback : value;
    }

    @Nullable
    private static String optionalString(@NotNull JsonObject json, @NotNull String field) {
        JsonElement element = json.get(field);
        if (element == null || element.isJsonNull()) return null;
        // Only JSON strings pass. A number is not converted to text.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("'" + field + "' must be a string");
        }
        return element.getAsString();
    }

    @Nullable
    private static JsonObject optionalObject(@Nullable JsonElement element, @NotNull String field) {
        if (element == null || element.isJsonNull()) return null;
        // Used for optional nested sections: null means absent, and anything but an object throws.
        if (!element.isJsonObject()) throw new IllegalArgumentException("'" + field + "' must be an object");
        return element.getAsJsonObject();
    }

    private static boolean booleanOr(@NotNull JsonObject json, @NotNull String field, boolean fallback) {
        Boolean value = optionalBoolean(json, field);
        return value == null ? fallback : value;
    }

    @Nullable
    private static Boolean optionalBoolean(@NotNull JsonObject json, @NotNull String field) {
        JsonElement element = json.get(field);
        if (element == null || element.isJsonNull()) return null;
        // A string such as "true" is rejected, so only JSON true and false are accepted.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("'" + field + "' must be a boolean");
        }
        return element.getAsBoolean();
    }

    @Nullable
    private static Double optionalNumber(@NotNull JsonObject json, @NotNull String field) {
        JsonElement element = json.get(field);
        // Returns null for a missing or JSON-null field. Otherwise the value must pass the checks
        // in number.
        return element == null || element.isJsonNull() ? null : number(element, field);
    }

    private static double number(@NotNull JsonElement element, @NotNull String field) {
        // The field name passed in is the one shown in the error, which for nested values can be a
        // dotted path such as "damage.head".
        if (!isNumber(element)) throw new IllegalArgumentException("'" + field + "' must be a number");
        double value = element.getAsDouble();
        // NaN and infinities are rejected, so every number returned is finite.
        if (!Double.isFinite(value)) throw new IllegalArgumentException("'" + field + "' must be finite");
        return value;
    }

    private static boolean isNumber(@NotNull JsonElement element) {
        // Any non-primitive (array, object or JSON null) returns false rather than throwing, so
        // callers can test a shape before choosing how to parse it.
        if (!element.isJsonPrimitive()) return false;
        return element.getAsJsonPrimitive().isNumber();
    }

    /**
     * Holds the three entity-type tag lists from 'buckets'. parse merges anyOf with the legacy
     * 'tags' list before building the override.
     */
    private record BucketSelection(Set<TagKey<EntityType<?>>> allOf,
                                   Set<TagKey<EntityType<?>>> anyOf,
                                   Set<TagKey<EntityType<?>>> noneOf) {

        /**
         * The shared empty value is used when 'buckets' is absent, so parse sees three empty sets
         * without any allocation per file.
         */
        private static final BucketSelection EMPTY =
                new BucketSelection(Set.of(), Set.of(), Set.of());

        /**
         * The compact constructor copies each set into an immutable one, so later changes to a
         * caller's set cannot alter a selection.
         */
        private BucketSelection {
            allOf = Set.copyOf(allOf);
            anyOf = Set.copyOf(anyOf);
            noneOf = Set.copyOf(noneOf);
        }
    }
}
