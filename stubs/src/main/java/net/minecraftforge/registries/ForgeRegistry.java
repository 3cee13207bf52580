// Stand-in for Forge's ForgeRegistry: a map-backed registry (key <-> value) with tag contents.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.IReverseTag;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

public class ForgeRegistry<V> implements IForgeRegistry<V>, ITagManager<V> {
    private static final Map<String, ForgeRegistry<?>> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    private ResourceKey<?> registryKey;
    private final Map<ResourceLocation, V> values = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<V, ResourceLocation> keys = Collections.synchronizedMap(new IdentityHashMap<>());
    private volatile Map<ResourceLocation, TagKey<V>> tagKeys = Map.of();
    private volatile Map<ResourceLocation, List<V>> tagValues = Map.of();

    private ForgeRegistry(String name) {
        this.name = name;
    }

    /** The registry whose id path is {@code name} ("item", "entity_type", "loot_function_type"...). */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> named(String name) {
        return (ForgeRegistry<V>) BY_NAME.computeIfAbsent(name, ForgeRegistry::new);
    }

    /** The registry a vanilla registry key names, created on first use. */
    public static <V> ForgeRegistry<V> forKey(ResourceKey<?> key) {
        // Only the path of the registry's id picks the registry, so keys that differ only by
        // namespace share one. Forge tells registries apart by their full id.
        ForgeRegistry<V> registry = named(key.m_135782_().m_135815_());
        registry.registryKey = key;
        return registry;
    }

    public String name() {
        return name;
    }

    ResourceKey<?> registryKey() {
        return registryKey;
    }

    @Override
    public void register(ResourceLocation key, V value) {
        synchronized (values) {
            V old = values.get(key);
            if (old != null && old != value) {
                throw new IllegalStateException("Duplicate registration of " + key + " in registry " + name);
            }
            values.put(key, value);
            keys.put(value, key);
        }
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return key != null && values.containsKey(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return key == null ? null : values.get(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return value == null ? null : keys.get(value);
    }

    @Override
    public Iterator<V> iterator() {
        synchronized (values) {
            return List.copyOf(values.values()).iterator();
        }
    }

    @Override
    public ITagManager<V> tags() {
        return this;
    }

    /** Replaces every tag of this registry (done by the tag loader on datapack reload). */
    public void bindTags(Map<TagKey<V>, ? extends Collection<V>> tags) {
        Map<ResourceLocation, TagKey<V>> newKeys = new LinkedHashMap<>();
        Map<ResourceLocation, List<V>> newValues = new LinkedHashMap<>();
        tags.forEach((tag, members) -> {
            newKeys.put(tag.f_203868_(), tag);
            newValues.put(tag.f_203868_(), List.copyOf(members));
        });
        tagKeys = newKeys;
        tagValues = newValues;
    }

    @Override
    public ITag<V> getTag(TagKey<V> tag) {
        List<V> members = tagValues.getOrDefault(tag.f_203868_(), List.of());
        return members::iterator;
    }

    @Override
    public Optional<IReverseTag<V>> getReverseTag(V value) {
        Map<ResourceLocation, TagKey<V>> currentKeys = tagKeys;
        Map<ResourceLocation, List<V>> currentValues = tagValues;
        if (getKey(value) == null) {
            return Optional.empty();
        }
        return Optional.of(() -> currentValues.entrySet().stream()
                .filter(entry -> entry.getValue().contains(value))
                .map(entry -> currentKeys.get(entry.getKey())));
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + name + "]";
    }
}
