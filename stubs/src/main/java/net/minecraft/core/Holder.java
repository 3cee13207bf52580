// Stand-in for Minecraft's Holder: a registry entry with its key and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Holder<T> {
    private final Registry<T> registry;
    private final T value;

    /**
     * A class here; the game's Holder is an interface.
     */
    Holder(Registry<T> registry, T value) {
        this.registry = registry;
        this.value = value;
    }

    public T value() {
        return value;
    }

    public Optional<ResourceKey<T>> m_203543_() {
        return registry.keyOf(value);
    }

    public Stream<TagKey<T>> m_203616_() {
        return registry.tagsOf(value);
    }

    public boolean is(TagKey<T> tag) {
        return m_203616_().anyMatch(tag::equals);
    }
}
