package org.bridatro.pointblankevents.register;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A set of trait IDs and categories a rule can test as a group.
 *
 * <p>It can be tested for any, all, or none of its entries being active, and composes into
 * {@link TraitSynergy} for combat rules and into {@link TraitMeld} for meld rules.
 */
public record TraitSelector(@NotNull Set<ResourceLocation> traits, @NotNull Set<String> categories) {
    /**
     * Returned for every selector that ends up naming nothing, including fully malformed input.
     */
    public static final TraitSelector EMPTY = new TraitSelector(Set.of(), Set.of());

    private static final Logger LOGGER = LogUtils.getLogger();

    public boolean isEmpty() {
        return traits.isEmpty() && categories.isEmpty();
    }

    /** How many traits and categories it names. */
    public int size() {
        // Traits and categories are counted separately, so one trait plus two categories gives 3.
        return traits.size() + categories.size();
    }

    /** True when ANY named trait or category is currently active. */
    public boolean matchesAny(@NotNull Set<ResourceLocation> activeTraits, @NotNull Set<String> activeCategories) {
        // An empty selector returns false here, so matchesNone on it returns true; callers that
        // want empty to mean "no constraint" must check isEmpty first.
        for (ResourceLocation trait : traits) {
            if (activeTraits.contains(trait)) {
                return true;
            }
        }
        for (String category : categories) {
            if (activeCategories.contains(category)) {
                return true;
            }
        }
        return false;
    }

    /** True when EVERY named trait and category is currently active. */
    public boolean matchesAll(@NotNull Set<ResourceLocation> activeTraits, @NotNull Set<String> activeCategories) {
        // An empty selector returns true here, since containsAll of an empty set always holds.
        return activeTraits.containsAll(traits) && activeCategories.containsAll(categories);
    }

    /** True when NONE of the named traits or categories is currently active — the inverse of {@link #matchesAny}. */
    public boolean matchesNone(@NotNull Set<ResourceLocation> activeTraits, @NotNull Set<String> activeCategories) {
        return !matchesAny(activeTraits, activeCategories);
    }

    /**
     * Parses a selector out of one of its three shapes: a trait ID string, an array of them, or an
     * object with {@code traits} (string or array) and/or {@code categories} (string or array).
     *
     * <p>Malformed entries are logged under {@code owner} and dropped — a selector that loses a bad
     * entry still matches on the rest. A selector with no valid traits or categories left comes back
     * {@link #EMPTY}.
     *
     * @param owner the human-facing id of the file being parsed, for the warnings
     * @param field the field name being read, for the warnings
     */
    @NotNull
    public static TraitSelector parse(@Nullable JsonElement declared, @NotNull String owner,
                                      @NotNull String field) {
        if (declared == null || declared.isJsonNull()) {
            return EMPTY;
        }
        Set<ResourceLocation> traits = new LinkedHashSet<>();
        Set<String> categories = new LinkedHashSet<>();
        // The bare string and array forms only ever yield traits; categories can be named only
        // through the object form.
        if (declared.isJsonPrimitive() || declared.isJsonArray()) {
            readTraits(declared, owner, field, traits);
        } else if (declared.isJsonObject()) {
            JsonObject json = declared.getAsJsonObject();
            // Each key is read on its own, so a bad traits value still leaves valid categories;
            // other keys are ignored, and an object with neither key comes back EMPTY without a
            // warning.
            readTraits(json.get("traits"), owner, field + ".traits", traits);
            readCategories(json.get("categories"), owner, field + ".categories", categories);
        } else {
            LOGGER.warn("[{}] '{}' must be a trait ID, an array of trait IDs, "
                    + "or an object with 'traits' and 'categories'", owner, field);
            return EMPTY;
        }
        if (traits.isEmpty() && categories.isEmpty()) {
            return EMPTY;
        }
        // Set.copyOf makes both sets unmodifiable; the LinkedHashSet order is not carried over.
        return new TraitSelector(Set.copyOf(traits), Set.copyOf(categories));
    }

    /** Reads a trait ID string or an array of them into {@code target}, dropping malformed entries. */
    private static void readTraits(@Nullable JsonElement declared, @NotNull String owner,
                                   @NotNull String field, @NotNull Set<ResourceLocation> target) {
        if (declared == null || declared.isJsonNull()) {
            return;
        }
        // A non-string primitive, such as a number, is warned about in addTrait.
        if (declared.isJsonPrimitive()) {
            addTrait(declared, owner, field, target);
            return;
        }
        if (!declared.isJsonArray()) {
            LOGGER.warn("[{}] '{}' must be a trait ID or an array of trait IDs", owner, field);
            return;
        }
        JsonArray array = declared.getAsJsonArray();
        for (JsonElement element : array) {
            addTrait(element, owner, field, target);
        }
    }

    private static void addTrait(@NotNull JsonElement element, @NotNull String owner,
                                 @NotNull String field, @NotNull Set<ResourceLocation> target) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            LOGGER.warn("[{}] '{}' entries must be trait resource IDs", owner, field);
            return;
        }
        // Trimmed so surrounding spaces do not make an ID unreadable; unlike category names, trait
        // IDs are not lower-cased here.
        String raw = element.getAsString().trim();
        ResourceLocation id = ResourceLocation.m_135820_(raw);
        // A null result means the string could not be read as an ID; the entry is dropped and the
        // rest still apply.
        if (id == null) {
            LOGGER.warn("[{}] '{}' contains an unreadable trait resource ID '{}'", owner, field, raw);
            return;
        }
        target.add(id);
    }

    /** Reads a category name or an array of them into {@code target}, normalising their case and dropping blanks. */
    private static void readCategories(@Nullable JsonElement declared, @NotNull String owner,
                                       @NotNull String field, @NotNull Set<String> target) {
        if (declared == null || declared.isJsonNull()) {
            return;
        }
        if (declared.isJsonPrimitive()) {
            addCategory(declared, owner, field, target);
            return;
        }
        if (!declared.isJsonArray()) {
            LOGGER.warn("[{}] '{}' must be a category name or an array of category names", owner, field);
            return;
        }
        JsonArray array = declared.getAsJsonArray();
        for (JsonElement element : array) {
            addCategory(element, owner, field, target);
        }
    }

    private static void addCategory(@NotNull JsonElement element, @NotNull String owner,
                                    @NotNull String field, @NotNull Set<String> target) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            LOGGER.warn("[{}] '{}' entries must be category names", owner, field);
            return;
        }
        // Normalised before the blank check, so "  " counts as blank.
        String category = normalize(element.getAsString());
        if (category.isEmpty()) {
            LOGGER.warn("[{}] '{}' contains a blank category name", owner, field);
            return;
        }
        target.add(category);
    }

    /** Lower-cases and trims a category name so {@code "Movement"} and {@code "movement"} name the same one. */
    @NotNull
    public static String normalize(@NotNull String raw) {
        // Locale.ROOT keeps lower-casing independent of the default locale, so a name lower-cases
        // the same on every machine.
        return raw.trim().toLowerCase(Locale.ROOT);
    }
}
