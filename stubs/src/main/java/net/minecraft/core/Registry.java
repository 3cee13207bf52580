// Stand-in for Minecraft's Registry: entries by id, backed by the Forge stand-in registry of the same name.
package net.minecraft.core;

import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.ForgeRegistry;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ForgeRegistry<T> backing;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
        this.backing = ForgeRegistry.forKey(key);
    }

    public ResourceLocation m_7981_(T value) {
        return backing.getKey(value);
    }

    public T get(ResourceLocation id) {
        return backing.getValue(id);
    }

    public Optional<Holder<T>> m_203636_(ResourceKey<T> id) {
        T value = backing.getValue(id.m_135782_());
        return value == null ? Optional.empty() : Optional.of(new Holder<>(this, value));
    }

    /**
     * Wraps every value in a new Holder; the game's registry returns its stored reference holder,
     * or a direct holder for an unregistered value.
     */
    public Holder<T> wrapAsHolder(T value) {
        return new Holder<>(this, value);
    }

    Optional<ResourceKey<T>> keyOf(T value) {
        ResourceLocation id = backing.getKey(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(key, id));
    }

    Stream<TagKey<T>> tagsOf(T value) {
        return backing.getReverseTag(value).map(r -> r.getTagKeys()).orElse(Stream.empty());
    }

    @Override
    public Iterator<T> iterator() {
        return backing.iterator();
    }
}
