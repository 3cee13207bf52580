package org.bridatro.pointblankevents.register;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Resolution of gun definition inheritance declared with {@code "parent"} or
 * {@code "parents"}.
 *
 * <p>A child definition is merged over its parents: top level fields the child
 * declares replace the inherited ones, except the keyed blocks, which merge key
 * by key, and the roll tables, which merge by their {@code id}.
 */
@SuppressWarnings({"removal", "DiscouragedApi"})
public enum GunDefinitionInheritance {
    // The enum declares no constants, so it can never be instantiated and serves only as a holder
    // for the static methods.
    ;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The deepest chain of parents a gun definition may resolve through. */
    public static final int MAX_DEPTH = 4;

    /**
     * The top level keys whose objects merge key by key. Every other object
     * replaces the parent's wholesale.
     */
    private static final Set<String> KEYED_BLOCKS = Set.of(
            "display", "attributes", "visuals", "maxPerCategory", "heat"
    );

    /**
     * The resolved definitions.
     *
     * @param definitions the merged definitions, in id order
     * @param parents     the parents each definition declares, for those that
     *                    declare any
     */
    public record Resolved(
            @NotNull Map<ResourceLocation, JsonObject> definitions,
            @NotNull Map<ResourceLocation, List<ResourceLocation>> parents
    ) {
    }

    /**
     * A definition after its parents are merged in.
     *
     * @param depth the longest chain of parents behind it — zero for one that
     *              declares none
     */
    private record Merged(@NotNull JsonObject json, int depth) {
    }

    /**
     * Resolves every definition's inheritance.
     *
     * <p>A broken definition is warned about and left out; the others still
     * resolve.
     *
     * @param resources the definitions, mapped by their IDs
     */
    @NotNull
    public static Resolved resolve(@NotNull Map<ResourceLocation, JsonElement> resources) {
        Map<ResourceLocation, Merged> merged = new LinkedHashMap<>();
        Set<ResourceLocation> rejected = new LinkedHashSet<>();
        Map<ResourceLocation, List<ResourceLocation>> parents = new LinkedHashMap<>();
        List<ResourceLocation> ids = new ArrayList<>(resources.keySet());
        // Sorting makes the resolution order, and with it the order of warnings and of the
        // returned maps, independent of the input map's iteration order.
        ids.sort(ResourceLocation::compareTo);
        for (ResourceLocation id : ids) {
            // Each top level call starts an empty path, while merged and rejected are shared, so
            // every definition resolves at most once however many children reach it.
            resolveOne(id, resources, merged, rejected, parents, new LinkedHashSet<>());
        }
        // Collect in id order, leaving out the rejected definitions.
        Map<ResourceLocation, JsonObject> definitions = new LinkedHashMap<>();
        for (ResourceLocation id : ids) {
            Merged entry = merged.get(id);
            if (entry != null) {
                definitions.put(id, entry.json());
            }
        }
        return new Resolved(Collections.unmodifiableMap(definitions), Collections.unmodifiableMap(parents));
    }

    /**
     * Merges a definition over its resolved parents.
     *
     * <p>A definition that turns out to be broken — a missing or cyclic parent,
     * an unreadable parent declaration — is warned about and marked rejected, so
     * every definition deriving from it is rejected too, however deep.
     *
     * @param visiting the definitions being resolved above this one, for cycle
     *                 detection
     */
    @Nullable
    private static Merged resolveOne(
            @NotNull ResourceLocation id,
            @NotNull Map<ResourceLocation, JsonElement> resources,
            @NotNull Map<ResourceLocation, Merged> merged,
            @NotNull Set<ResourceLocation> rejected,
            @NotNull Map<ResourceLocation, List<ResourceLocation>> parents,
            @NotNull LinkedHashSet<ResourceLocation> visiting
    ) {
        Merged cached = merged.get(id);
        if (cached != null) {
            return cached;
        }
        if (rejected.contains(id)) {
            return null;
        }

        // Top level ids always exist in resources, so only a declared parent can miss here.
        JsonElement declared = resources.get(id);
        if (declared == null) {
            LOGGER.warn("[{}] no such gun definition to inherit from", id);
            rejected.add(id);
            return null;
        }
        if (!declared.isJsonObject()) {
            LOGGER.warn("[{}] gun definition must be an object, ignoring", id);
            rejected.add(id);
            return null;
        }

        // A failed add means the id is already on the current path. Only this frame is rejected
        // directly; each frame on the way back is then rejected because its parent came back null.
        if (!visiting.add(id)) {
            LOGGER.warn("[{}] gun definition inheritance cycle: {}", id, describeCycle(visiting, id));
            rejected.add(id);
            return null;
        }

        JsonObject child = declared.getAsJsonObject();
        List<ResourceLocation> declaredParents = parseParents(id, child);
        if (declaredParents == null) {
            // Keeps visiting equal to the current path, which describeCycle relies on.
            visiting.remove(id);
            rejected.add(id);
            return null;
        }

        // Parents merge in declared order, so a later parent overrides an earlier one, and the
        // child then overrides them all.
        JsonObject inherited = new JsonObject();
        int depth = 0;
        for (ResourceLocation parentId : declaredParents) {
            Merged parent = resolveOne(parentId, resources, merged, rejected, parents, visiting);
            if (parent == null) {
                LOGGER.warn("[{}] could not inherit gun definition '{}', ignoring the definition", id, parentId);
                visiting.remove(id);
                rejected.add(id);
                return null;
            }
            // Depth is the longest chain. If C has parent B and B has parent A, then A is 0, B is
            // 1 and C is 2, so with MAX_DEPTH 4 the limit first trips at a chain of five
            // ancestors.
            depth = Math.max(depth, parent.depth() + 1);
            inherited = merge(inherited, parent.json());
        }
        visiting.remove(id);

        // Only the too-deep definition and whatever derives from it are rejected; its ancestors
        // stay resolved.
        if (depth > MAX_DEPTH) {
            LOGGER.warn(
                    "[{}] gun definition inherits through {} levels of parents, and the limit is {}; ignoring the definition",
                    id, depth, MAX_DEPTH
            );
            rejected.add(id);
            return null;
        }

        JsonObject result = merge(inherited, child);
        // The merged definition no longer declares its parents.
        result.remove("parent");
        result.remove("parents");

        Merged resolved = new Merged(result, depth);
        merged.put(id, resolved);
        // Definitions without parents get no entry, not an empty list.
        if (!declaredParents.isEmpty()) {
            parents.put(id, declaredParents);
        }
        return resolved;
    }

    /**
     * Reads one definition's {@code "parent"} and {@code "parents"}.
     *
     * @return the parents in merge order, or {@code null} if any is unreadable
     */
    @Nullable
    private static List<ResourceLocation> parseParents(@NotNull ResourceLocation owner, @NotNull JsonObject json) {
        List<ResourceLocation> parents = new ArrayList<>();
        // The && short-circuits, so "parents" is read only when "parent" is readable, and entries
        // from "parent" come first in merge order.
        if (addParents(owner, "parent", json.get("parent"), parents)
                && addParents(owner, "parents", json.get("parents"), parents)) {
            return parents;
        }
        return null;
    }

    private static boolean addParents(
            @NotNull ResourceLocation owner,
            @NotNull String field,
            @Nullable JsonElement declared,
            @NotNull List<ResourceLocation> target
    ) {
        // A JSON null, like an absent field, declares no parent.
        if (declared == null || declared.isJsonNull()) {
            return true;
        }
        // Arrays recurse, so nested arrays flatten and an empty array adds nothing.
        if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) {
                if (!addParents(owner, field, element, target)) {
                    return false;
                }
            }
            return true;
        }
        if (!declared.isJsonPrimitive() || !declared.getAsJsonPrimitive().isString()) {
            LOGGER.warn("[{}] '{}' must be a gun definition ID or an array of them, ignoring the definition", owner, field);
            return false;
        }
        ResourceLocation parent = ResourceLocation.m_135820_(declared.getAsString().trim());
        if (parent == null) {
            LOGGER.warn("[{}] '{}' has an unreadable definition ID '{}', ignoring the definition", owner, field, declared.getAsString());
            return false;
        }
        // Caught here with its own message rather than being reported as a one-step cycle.
        if (parent.equals(owner)) {
            LOGGER.warn("[{}] gun definition names itself as a parent, ignoring the definition", owner);
            return false;
        }
        // Duplicates keep their first position. For example, "parent": "a" with "parents": ["b",
        // "a"] gives [a, b].
        if (!target.contains(parent)) {
            target.add(parent);
        }
        return true;
    }

    /**
     * Merges one definition layer over another. The higher layer's
     * {@code "parent"} and {@code "parents"}, where it declares them, replace the
     * lower layer's as declared.
     */
    @NotNull
    public static JsonObject mergePackLayer(@NotNull JsonObject lower, @NotNull JsonObject higher) {
        // merge drops the higher layer's parent keys, while the lower layer's survive through its
        // deep copy, so the higher ones are put back here.
        JsonObject merged = merge(lower, higher);
        for (String key : List.of("parent", "parents")) {
            JsonElement declared = higher.get(key);
            if (declared != null) {
                merged.add(key, declared.deepCopy());
            }
        }
        return merged;
    }

    /**
     * Merges a child's declared fields over its inherited ones: top level fields
     * the child declares replace the parent's wholesale except the declared keyed
     * blocks, which merge key by key, and roll tables, which merge by id. A field
     * only one side declares is taken as declared.
     */
    @NotNull
    private static JsonObject merge(@NotNull JsonObject inherited, @NotNull JsonObject overrides) {
        // Deep copies leave both inputs untouched, which matters because a cached parent's json is
        // reused by every child.
        JsonObject result = inherited.deepCopy();
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            String key = entry.getKey();
            if (key.equals("parent") || key.equals("parents")) {
                continue;
            }
            JsonElement childValue = entry.getValue();
            JsonElement inheritedValue = result.get(key);
            // Blocks merge only when both sides are objects. Any other child value, JSON null
            // included, replaces the inherited one wholesale.
            if (KEYED_BLOCKS.contains(key) && isObject(inheritedValue) && childValue.isJsonObject()) {
                result.add(key, mergeKeys(inheritedValue.getAsJsonObject(), childValue.getAsJsonObject()));
            } else if (key.equals("rollTables") && isArray(inheritedValue) && childValue.isJsonArray()) {
                result.add(key, mergeTables(inheritedValue.getAsJsonArray(), childValue.getAsJsonArray()));
            } else {
                result.add(key, childValue.deepCopy());
            }
        }
        return result;
    }

    /**
     * Merges one keyed block key by key — when both sides declare the key, its
     * value is replaced wholesale.
     */
    @NotNull
    private static JsonObject mergeKeys(@NotNull JsonObject inherited, @NotNull JsonObject overrides) {
        // Only one level deep: a nested object inside a block is replaced, not merged.
        JsonObject result = inherited.deepCopy();
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            result.add(entry.getKey(), entry.getValue().deepCopy());
        }
        return result;
    }

    /**
     * Merges a child's roll tables over its parent's by their id: a redeclared
     * table merges over its parent's, other entries append. An empty array
     * declares no tables at all, so it clears the inherited ones.
     */
    @NotNull
    private static JsonArray mergeTables(@NotNull JsonArray inherited, @NotNull JsonArray overrides) {
        // An empty child array clears whatever it inherits.
        if (overrides.isEmpty()) {
            return new JsonArray();
        }
        JsonArray result = inherited.deepCopy();
        for (JsonElement element : overrides) {
            // Entries that are not objects never match and always append.
            if (!(element instanceof JsonObject child)) {
                result.add(element.deepCopy());
                continue;
            }
            // A table with no string id, or an id no inherited table has, appends. Ids compare
            // after trimming.
            int index = indexOfId(result, stringValue(child, "id"));
            if (index < 0) {
                result.add(child.deepCopy());
                continue;
            }
            // Only the first inherited table with the id is merged over.
            result.set(index, mergeTable(result.get(index).getAsJsonObject(), child));
        }
        return result;
    }

    /**
     * Merges one roll table over its parent table: the columns merge by id,
     * everything else replaces the parent's wholesale.
     */
    @NotNull
    private static JsonObject mergeTable(@NotNull JsonObject inherited, @NotNull JsonObject overrides) {
        JsonObject result = inherited.deepCopy();
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            JsonElement childValue = entry.getValue();
            JsonElement inheritedValue = result.get(entry.getKey());
            // Columns merge only when both sides are arrays; otherwise the child's value replaces
            // them.
            if (entry.getKey().equals("columns") && isArray(inheritedValue) && childValue.isJsonArray()) {
                result.add("columns", mergeColumns(inheritedValue.getAsJsonArray(), childValue.getAsJsonArray()));
            } else {
                result.add(entry.getKey(), childValue.deepCopy());
            }
        }
        return result;
    }

    /**
     * Merges one roll table's columns by their id, a column a child redeclares
     * merging key by key over its parent's and other entries appending. An empty
     * columns array clears the inherited ones.
     */
    @NotNull
    private static JsonArray mergeColumns(@NotNull JsonArray inherited, @NotNull JsonArray overrides) {
        if (overrides.isEmpty()) {
            return new JsonArray();
        }
        JsonArray result = inherited.deepCopy();
        for (JsonElement element : overrides) {
            if (!(element instanceof JsonObject child)) {
                result.add(element.deepCopy());
                continue;
            }
            int index = indexOfId(result, stringValue(child, "id"));
            if (index < 0) {
                result.add(child.deepCopy());
                continue;
            }
            // Columns merge one level deep with mergeKeys, unlike tables, which use mergeTable.
            result.set(index, mergeKeys(result.get(index).getAsJsonObject(), child));
        }
        return result;
    }

    // Returns the first matching index, or -1 for a null id or no match.
    private static int indexOfId(@NotNull JsonArray array, @Nullable String id) {
        if (id == null) {
            return -1;
        }
        for (int index = 0; index < array.size(); index++) {
            JsonElement element = array.get(index);
            if (element.isJsonObject() && id.equals(stringValue(element.getAsJsonObject(), "id"))) {
                return index;
            }
        }
        return -1;
    }

    // visiting is insertion ordered, so this prints the path from the repeated id onward and then
    // closes it. For example, visiting [a, b, c] with id b gives "b -> c -> b".
    @NotNull
    private static String describeCycle(@NotNull Set<ResourceLocation> visiting, @NotNull ResourceLocation id) {
        List<String> cycle = new ArrayList<>();
        boolean reached = false;
        for (ResourceLocation step : visiting) {
            reached |= step.equals(id);
            if (reached) {
                cycle.add(step.toString());
            }
        }
        cycle.add(id.toString());
        return String.join(" -> ", cycle);
    }

    @Nullable
    private static String stringValue(@NotNull JsonObject json, @NotNull String key) {
        JsonElement value = json.get(key);
        // A non-string id, such as a number, yields null and so never matches.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString().trim() : null;
    }

    private static boolean isObject(@Nullable JsonElement element) {
        return element != null && element.isJsonObject();
    }

    private static boolean isArray(@Nullable JsonElement element) {
        return element != null && element.isJsonArray();
    }
}
