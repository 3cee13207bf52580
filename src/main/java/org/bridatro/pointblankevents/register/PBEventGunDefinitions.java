/*
 * Holds the loaded gun definitions and gun definition tags as unmodifiable snapshots that each
 * reload replaces as a whole, so readers see either the old or the new maps. replace resolves
 * inheritance through GunDefinitionInheritance, parses each result and records which parents each
 * loaded definition named, while replaceTags loads tag lists on their own. Both bump a shared
 * generation counter, so callers can tell that a snapshot changed since they last looked.
 */
package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public enum PBEventGunDefinitions {
    ;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Bumped by both replace and replaceTags and never reset; comparing a saved value with
     * generation() shows whether a reload has happened since.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Each reload assigns a new map instead of changing the old one, so a caller that kept the
     * result of all() keeps the snapshot it got.
     */
    private static volatile Map<ResourceLocation, GunDefinition> definitions = Map.of();

    /**
     * Parents as declared by each loaded definition; definitions that failed to parse have no
     * entry.
     */
    private static volatile Map<ResourceLocation, List<ResourceLocation>> parents = Map.of();

    /**
     * Every id that any loaded definition names as a parent.
     */
    private static volatile Set<ResourceLocation> inherited = Set.of();
    private static volatile Map<ResourceLocation, List<ResourceLocation>> tags = Map.of();

    public static long generation() {
        return GENERATION.get();
    }

    @NotNull
    public static List<ResourceLocation> tagged(@NotNull ResourceLocation tag) {
        return tags.getOrDefault(tag, List.of());
    }

    public static boolean containsTag(@NotNull ResourceLocation tag) {
        return tags.containsKey(tag);
    }

    @NotNull
    public static Map<ResourceLocation, List<ResourceLocation>> allTags() {
        return tags;
    }

    /**
     * Ids are sorted so tags load in a stable order. A tag may be a bare array or an object with
     * "values"; one with neither, or with no readable ids, is skipped with a warning. The counter
     * is bumped even when nothing loads, because the old tags are still replaced, in that case by
     * an empty map.
     */
    public static void replaceTags(@NotNull Map<ResourceLocation, JsonElement> resources) {
        Map<ResourceLocation, List<ResourceLocation>> loaded = new LinkedHashMap<>();
        List<ResourceLocation> ids = new ArrayList<>(resources.keySet());
        ids.sort(ResourceLocation::compareTo);
        for (ResourceLocation id : ids) {
            JsonElement declared = resources.get(id);
            if (declared == null) {
                continue;
            }
            JsonElement values = declared.isJsonArray() ? declared
                    : declared.isJsonObject() ? declared.getAsJsonObject().get("values") : null;
            if (values == null) {
                LOGGER.warn("[PBEventGunDefinitions] tag '{}' must be an array or an object with 'values', ignoring", id);
                continue;
            }
            List<ResourceLocation> members = PBEventCombatTraits.parseIds(values, "gun tag " + id, "values");
            if (members.isEmpty()) {
                LOGGER.warn("[PBEventGunDefinitions] tag '{}' has no readable values, ignoring", id);
                continue;
            }
            loaded.put(id, members);
        }
        tags = Collections.unmodifiableMap(loaded);
        GENERATION.incrementAndGet();
        if (!loaded.isEmpty()) {
            LOGGER.info("[PBEventGunDefinitions] {} gun definition tag(s) loaded", loaded.size());
        }
    }

    @Nullable
    public static GunDefinition get(@Nullable ResourceLocation id) {
        return id == null ? null : definitions.get(id);
    }

    public static boolean contains(@NotNull ResourceLocation id) {
        return definitions.containsKey(id);
    }

    /**
     * False for an unknown id and for a definition marked abstract.
     */
    public static boolean rollable(@Nullable ResourceLocation id) {
        GunDefinition definition = get(id);
        return definition != null && !definition.isAbstract();
    }

    @NotNull
    public static List<ResourceLocation> parentsOf(@NotNull ResourceLocation id) {
        return parents.getOrDefault(id, List.of());
    }

    public static boolean isInherited(@NotNull ResourceLocation id) {
        return inherited.contains(id);
    }

    @NotNull
    public static Map<ResourceLocation, GunDefinition> all() {
        return definitions;
    }

    @NotNull
    public static Set<ResourceLocation> ids() {
        return definitions.keySet();
    }

    public static boolean isEmpty() {
        return definitions.isEmpty();
    }

    /** Resolves inheritance, parses every definition and swaps in the new snapshot. */
    public static void replace(@NotNull Map<ResourceLocation, JsonElement> resources) {
        GunDefinitionInheritance.Resolved resolved = GunDefinitionInheritance.resolve(resources);
        Map<ResourceLocation, GunDefinition> loaded = new LinkedHashMap<>();
        List<ResourceLocation> ids = new ArrayList<>(resolved.definitions().keySet());
        ids.sort(ResourceLocation::compareTo);
        // Sorting fixes the insertion order of the new maps, and a definition that parse returns
        // null for is dropped.
        for (ResourceLocation id : ids) {
            GunDefinition definition = GunDefinition.parse(id, resolved.definitions().get(id));
            if (definition != null) {
                loaded.put(id, definition);
            }
        }
        Map<ResourceLocation, List<ResourceLocation>> declaredParents = new LinkedHashMap<>();
        Set<ResourceLocation> inheritedIds = new LinkedHashSet<>();
        // Parents are recorded only for definitions that loaded, so a parent named only by a
        // failed child is not marked as inherited.
        for (ResourceLocation id : ids) {
            if (!loaded.containsKey(id)) {
                continue;
            }
            List<ResourceLocation> named = resolved.parents().get(id);
            if (named != null) {
                declaredParents.put(id, named);
                inheritedIds.addAll(named);
            }
        }
        definitions = Collections.unmodifiableMap(loaded);
        parents = Collections.unmodifiableMap(declaredParents);
        inherited = Collections.unmodifiableSet(inheritedIds);
        GENERATION.incrementAndGet();
        if (!loaded.isEmpty()) {
            LOGGER.info("[PBEventGunDefinitions] {} gun definition(s) loaded", loaded.size());
        }
    }
}
