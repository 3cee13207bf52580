package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * The data-driven perk-pool registry: pools of perk entries loaded from JSON and keyed
 * by resource id.
 *
 * Each pool is either a bare array of entries or an object with an {@code entries} array:
 * <pre>
 * {
 *   "entries": [ ... ]
 * }
 * </pre>
 * A pool that is malformed or has no readable entries is skipped with a warning.
 *
 * The map is replaced wholesale on every {@link #replace} and never mutated in place, so
 * readers always see a complete, immutable snapshot.
 */
public enum PBEventPerkPools {
        /**
         * No constants: the enum serves only as a non-instantiable holder for static state.
         */
        ;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Bumps on every reload. */
    private static final AtomicLong GENERATION = new AtomicLong();

    /** The loaded pools. Replaced wholesale, never mutated in place. */
    private static volatile Map<ResourceLocation, List<PerkEntry>> pools = Map.of();

    /** The reload generation. */
    public static long generation() {
        return GENERATION.get();
    }

    /** The entries of one pool, empty (never null) when the pool is not loaded. */
    @NotNull
    public static List<PerkEntry> get(@NotNull ResourceLocation id) {
        return pools.getOrDefault(id, List.of());
    }

    /** Whether a pool id is loaded. */
    public static boolean contains(@NotNull ResourceLocation id) {
        return pools.containsKey(id);
    }

    /** The complete loaded snapshot. */
    @NotNull
    public static Map<ResourceLocation, List<PerkEntry>> all() {
        return pools;
    }

    /**
     * Replaces the loaded pools with a freshly parsed snapshot and bumps
     * {@link #generation()}.
     * <p>
     * Pools are processed in {@link ResourceLocation} order instead of whatever map order
     * the caller supplies.
     */
    public static void replace(@NotNull Map<ResourceLocation, JsonElement> resources) {
        Map<ResourceLocation, List<PerkEntry>> loaded = new LinkedHashMap<>();

        List<ResourceLocation> ids = new ArrayList<>(resources.keySet());
        // Sorting fixes the parse and warning order only; Map.copyOf does not keep insertion
        // order, so all() iterates in no defined order.
        ids.sort(ResourceLocation::compareTo);

        for (ResourceLocation id : ids) {
            JsonElement element = resources.get(id);
            // A null value is skipped without a warning.
            if (element == null) {
                continue;
            }

            // A JSON null, a primitive, or an object without "entries" ends up null here.
            JsonElement entries = element.isJsonArray() ? element
                    : element.isJsonObject() ? element.getAsJsonObject().get("entries")
                    : null;
            if (entries == null) {
                LOGGER.warn("[PBEventPerkPools] '{}' must be an array or an object with 'entries', ignoring", id);
                continue;
            }

            List<PerkEntry> parsed = PerkEntry.parseAll(entries, id.toString());
            // Dropped pools are absent: contains() is false and get() returns an empty list.
            if (parsed.isEmpty()) {
                LOGGER.warn("[PBEventPerkPools] '{}' has no readable entries, ignoring", id);
                continue;
            }
            loaded.put(id, parsed);
        }

        // A single volatile write publishes the finished map, and the generation bumps afterwards,
        // so a reader that sees the new generation also sees the new map.
        pools = Map.copyOf(loaded);
        GENERATION.incrementAndGet();
        if (!loaded.isEmpty()) {
            LOGGER.info("[PBEventPerkPools] {} perk pool(s) loaded", loaded.size());
        }
    }
}
