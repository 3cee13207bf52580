/*
 * Collects generated JSON resources, keyed by data pack directory and resource id, and writes them
 * out when the data generator invokes the provider. A subclass fills the collection in generate()
 * through the add methods. Each invocation clears the map, calls generate, and then queues one
 * cached write per entry. Each entry's path comes from a path provider that is shared by all
 * entries in the same directory. One combined future completes when all writes have finished.
 */
package org.bridatro.pointblankevents.datagen;

import com.google.gson.JsonElement;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public abstract class PBEventsDataProvider implements DataProvider {
    /**
     * These are relative directories under the data pack root. They pass validateDirectory's
     * character and slash rules unchanged.
     */
    public static final String COMBAT_TRAITS = "pointblankevents/combat_traits";
    public static final String COMBAT_BINDINGS = "pointblankevents/combat_bindings";
    public static final String HIT_REGION_PROFILES = "pointblankevents/hit_region_profiles";

    private final PackOutput output;
    private final String providerName;
    /**
     * Insertion order is kept, so writes are queued in the order the subclass added them. The map
     * belongs to this instance and is emptied at the start of each run.
     */
    private final Map<EntryKey, JsonElement> entries = new LinkedHashMap<>();

    protected PBEventsDataProvider(@NotNull PackOutput output, @NotNull String providerName) {
        this.output = Objects.requireNonNull(output, "output");
        // The name is stored trimmed, and a blank name fails with IllegalArgumentException.
        this.providerName = requireText(providerName, "providerName");
    }

    /**
     * This should only register resources through the add methods. The run method calls it right
     * after clearing the entries.
     */
    protected abstract void generate();

    /**
     * The builder's JSON is taken at call time and deep-copied, so later changes to the builder do
     * not reach the output.
     */
    protected final void addCombatTrait(@NotNull ResourceLocation id, @NotNull CombatTraitBuilder trait) {
        addJson(COMBAT_TRAITS, id, trait.build());
    }

    protected final void addCombatBinding(@NotNull ResourceLocation id, @NotNull CombatBindingBuilder binding) {
        addJson(COMBAT_BINDINGS, id, binding.build());
    }

    protected final void addHitRegionProfile(@NotNull ResourceLocation id, @NotNull HitRegionProfileBuilder profile) {
        addJson(HIT_REGION_PROFILES, id, profile.build());
    }

    protected final void addJson(@NotNull String directory, @NotNull ResourceLocation id, @NotNull JsonElement json) {
        // The directory is trimmed and its backslashes become slashes before it forms the key. So
        // " a/b " and "a\b" both collide with "a/b" and count as duplicates.
        EntryKey key = new EntryKey(validateDirectory(directory), Objects.requireNonNull(id, "id"));
        // putIfAbsent keeps the first entry for a key. The deep copy means later changes to the
        // caller's JSON do not alter what gets written.
        JsonElement previous = entries.putIfAbsent(key, Objects.requireNonNull(json, "json").deepCopy());
        if (previous != null) throw new IllegalStateException("Duplicate generated datapack resource " + key);
    }

    /**
     * The map is cleared before generate runs. Without that, a second invocation of the same
     * provider would hit the duplicate check on every entry.
     */
    @Override
    public final @NotNull CompletableFuture<?> m_213708_(@NotNull CachedOutput cache) {
        entries.clear();
        generate();
        Map<String, PackOutput.PathProvider> paths = new LinkedHashMap<>();
        List<CompletableFuture<?>> writes = new ArrayList<>(entries.size());
        for (Map.Entry<EntryKey, JsonElement> entry : entries.entrySet()) {
            // The path provider is created once per directory. For example, all five trait entries
            // from the built-in provider share one.
            PackOutput.PathProvider pathProvider = paths.computeIfAbsent(entry.getKey().directory(),
                    directory -> output.m_245269_(PackOutput.Target.DATA_PACK, directory));
            Path path = pathProvider.m_245731_(entry.getKey().id());
            writes.add(DataProvider.m_253162_(cache, entry.getValue(), path));
        }
        // allOf with no writes returns a future that is already complete. If any write fails, the
        // combined future completes exceptionally.
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    @Override public final @NotNull String m_6055_() { return providerName; }

    private static @NotNull String validateDirectory(@NotNull String directory) {
        // The value is normalised before any checks run, so the rules below see forward slashes
        // and no surrounding whitespace.
        String value = requireText(directory, "directory").replace('\\', '/');
        // This rejects absolute or trailing-slash paths and empty segments. It also rejects any
        // "..", including inside names such as "a..b".
        if (value.startsWith("/") || value.endsWith("/") || value.contains("//") || value.contains("..")) {
            throw new IllegalArgumentException("Datapack directory must be a safe relative path: " + directory);
        }
        // Only lowercase letters, digits, '_', '-', '/' and '.' are allowed. For example,
        // "Combat_Traits" fails on 'C', and an inner space also fails.
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character >= 'a' && character <= 'z') || (character >= '0' && character <= '9') || character == '_' || character == '-' || character == '/' || character == '.') continue;
            throw new IllegalArgumentException("Invalid character in datapack directory: " + directory);
        }
        return value;
    }

    /**
     * A null value throws NullPointerException with the name as its message. A whitespace-only
     * value throws IllegalArgumentException. Otherwise the trimmed text is returned.
     */
    static @NotNull String requireText(@NotNull String value, @NotNull String name) {
        String checked = Objects.requireNonNull(value, name).trim();
        if (checked.isEmpty()) throw new IllegalArgumentException(name + " cannot be blank");
        return checked;
    }

    /**
     * Equality uses both fields, so one id may appear once in each directory. toString gives keys
     * like pointblankevents/combat_traits/pointblankevents:focus for the duplicate error.
     */
    private record EntryKey(@NotNull String directory, @NotNull ResourceLocation id) {
        @Override public String toString() { return directory + "/" + id; }
    }
}
