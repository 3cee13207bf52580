/*
 * Builds the JSON for one hit-region profile. The profile targets either every entity or a chosen
 * set of entity ids and entity-type tag buckets (allOf, anyOf, noneOf). Each target call checks
 * that the two modes are not mixed. Leg settings, per-region damage and per-region effects go into
 * root as they are set. build() copies root and adds a freshly built "targets" object, with tag
 * ids prefixed by '#'.
 */
package org.bridatro.pointblankevents.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.api.HitRegion;

/** Fluent builder for one PBEvents hit-region profile. */
public final class HitRegionProfileBuilder {
    private final JsonObject root = new JsonObject();
    /**
     * Entity and tag ids, each insertion-ordered and free of repeats.
     */
    private final Set<ResourceLocation> entities = new LinkedHashSet<>();
    private final Set<ResourceLocation> allOf = new LinkedHashSet<>();
    private final Set<ResourceLocation> anyOf = new LinkedHashSet<>();
    private final Set<ResourceLocation> noneOf = new LinkedHashSet<>();
    /**
     * Once true, any entity or bucket call throws; once a specific target exists, allTargets()
     * throws, so the order of calls does not matter.
     */
    private boolean allTargets;

    private HitRegionProfileBuilder() {
    }

    @NotNull
    public static HitRegionProfileBuilder create() {
        return new HitRegionProfileBuilder();
    }

    @NotNull
    public HitRegionProfileBuilder allTargets() {
        if (hasSpecificTargets()) {
            throw new IllegalStateException("allTargets cannot be combined with entities or buckets");
        }
        allTargets = true;
        return this;
    }

    @NotNull
    public HitRegionProfileBuilder entity(@NotNull ResourceLocation entity) {
        requireSpecificTargets();
        entities.add(Objects.requireNonNull(entity, "entity"));
        return this;
    }

    @NotNull
    public HitRegionProfileBuilder entity(@NotNull EntityType<?> entity) {
        // The id is looked up in a built-in registry; a null id means the type is not registered.
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(Objects.requireNonNull(entity, "entity"));
        if (id == null) {
            throw new IllegalArgumentException("Cannot generate a profile for an unregistered entity type");
        }
        return entity(id);
    }

    @NotNull
    public HitRegionProfileBuilder bucketAll(@NotNull TagKey<EntityType<?>> bucket) {
        requireSpecificTargets();
        // Only the tag's id is kept; '#' is added when the arrays are written.
        allOf.add(Objects.requireNonNull(bucket, "bucket").f_203868_());
        return this;
    }

    @NotNull
    public HitRegionProfileBuilder bucketAny(@NotNull TagKey<EntityType<?>> bucket) {
        requireSpecificTargets();
        anyOf.add(Objects.requireNonNull(bucket, "bucket").f_203868_());
        return this;
    }

    @NotNull
    public HitRegionProfileBuilder bucketNone(@NotNull TagKey<EntityType<?>> bucket) {
        requireSpecificTargets();
        noneOf.add(Objects.requireNonNull(bucket, "bucket").f_203868_());
        return this;
    }

    /** Sets the leg boundary as a percentage of height, replacing any earlier noLegs(). */
    @NotNull
    public HitRegionProfileBuilder legs(double boundaryPercent) {
        // The bounds are inclusive: 0.0 and 100.0 pass, while 100.5 or NaN throws.
        if (!Double.isFinite(boundaryPercent) || boundaryPercent < 0.0 || boundaryPercent > 100.0) {
            throw new IllegalArgumentException("Leg boundary percent must be between 0 and 100");
        }
        // Removing hasLegs lets a later legs() call undo noLegs(), and noLegs() does the reverse,
        // so only the last of the two survives.
        root.remove("hasLegs");
        root.addProperty("legBoundaryPercent", boundaryPercent);
        return this;
    }

    @NotNull
    public HitRegionProfileBuilder noLegs() {
        root.remove("legBoundaryPercent");
        root.addProperty("hasLegs", false);
        return this;
    }

    @NotNull
    public HitRegionProfileBuilder damageMultiplier(@NotNull HitRegion region, double multiplier) {
        // Zero is allowed; negatives, NaN and infinities are not.
        if (!Double.isFinite(multiplier) || multiplier < 0.0) {
            throw new IllegalArgumentException("Damage multiplier must be finite and non-negative");
        }
        // Writes a plain number under the lower-cased region name; a later damageBonusPercent for
        // the same region replaces it with an object, and the reverse also holds.
        object(root, "damage").addProperty(regionName(region), multiplier);
        return this;
    }

    @NotNull
    public HitRegionProfileBuilder damageBonusPercent(@NotNull HitRegion region, double bonusPercent) {
        // The bound is inclusive: -100.0 passes, -100.1 throws.
        if (!Double.isFinite(bonusPercent) || bonusPercent < -100.0) {
            throw new IllegalArgumentException("Damage bonus percent must be finite and at least -100");
        }
        // Stored as {"bonusPercent":x}, which keeps it distinct from the bare-number multiplier
        // form.
        JsonObject value = new JsonObject();
        value.addProperty("bonusPercent", bonusPercent);
        object(root, "damage").add(regionName(region), value);
        return this;
    }

    @NotNull
    public HitRegionProfileBuilder effects(@NotNull HitRegion region, @NotNull JsonElement effects) {
        // Effects are copied and stored per region; the same region replaces its earlier value.
        object(root, "effects").add(regionName(region), Objects.requireNonNull(effects, "effects").deepCopy());
        return this;
    }

    @NotNull
    public HitRegionProfileBuilder field(@NotNull String name, @NotNull JsonElement value) {
        // A "targets" value set here is replaced by build(), and one under "damage" or "effects"
        // is where later region calls try to add.
        root.add(PBEventsDataProvider.requireText(name, "field name"), Objects.requireNonNull(value, "value").deepCopy());
        return this;
    }

    @NotNull
    public JsonObject build() {
        // Nothing is validated until here, so a builder with no target call fails only at build
        // time.
        if (!allTargets && !hasSpecificTargets()) {
            throw new IllegalStateException("A hit-region profile needs allTargets, an entity, or a bucket");
        }
        JsonObject result = root.deepCopy();
        JsonObject targets = new JsonObject();
        if (allTargets) {
            targets.addProperty("all", true);
        } else {
            // For example, one entity plus one bucketAny tag gives
            // {"entities":["ns:mob"],"buckets":{"anyOf":["#ns:tag"]}}; empty groups are left out.
            if (!entities.isEmpty()) targets.add("entities", ids(entities, false));
            if (!allOf.isEmpty() || !anyOf.isEmpty() || !noneOf.isEmpty()) {
                JsonObject buckets = new JsonObject();
                if (!allOf.isEmpty()) buckets.add("allOf", ids(allOf, true));
                if (!anyOf.isEmpty()) buckets.add("anyOf", ids(anyOf, true));
                if (!noneOf.isEmpty()) buckets.add("noneOf", ids(noneOf, true));
                targets.add("buckets", buckets);
            }
        }
        // Added to the copy after root's members, so it replaces any "targets" set through
        // field().
        result.add("targets", targets);
        return result;
    }

    private void requireSpecificTargets() {
        if (allTargets) {
            throw new IllegalStateException("Entities and buckets cannot be combined with allTargets");
        }
    }

    private boolean hasSpecificTargets() {
        return !entities.isEmpty() || !allOf.isEmpty() || !anyOf.isEmpty() || !noneOf.isEmpty();
    }

    /** Tag ids are written with a leading '#'. */
    @NotNull
    private static JsonArray ids(@NotNull Set<ResourceLocation> values, boolean tags) {
        JsonArray result = new JsonArray();
        // String concatenation uses ResourceLocation's "namespace:path" form, giving "#ns:tag" for
        // tags.
        values.forEach(value -> result.add((tags ? "#" : "") + value));
        return result;
    }

    @NotNull
    private static JsonObject object(@NotNull JsonObject owner, @NotNull String name) {
        // Creates the nested object on first use; if the name already holds a non-object from
        // field(), getAsJsonObject throws ClassCastException.
        if (!owner.has(name)) {
            JsonObject created = new JsonObject();
            owner.add(name, created);
            return created;
        }
        return owner.getAsJsonObject(name);
    }

    @NotNull
    private static String regionName(@NotNull HitRegion region) {
        // Regions are written as lower-cased enum names, using Locale.ROOT so the result does not
        // depend on the default locale.
        return Objects.requireNonNull(region, "region").name().toLowerCase(Locale.ROOT);
    }
}
