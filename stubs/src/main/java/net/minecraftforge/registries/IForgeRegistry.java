// Stand-in for Forge's IForgeRegistry: a registry of values by ResourceLocation, with tags.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public interface IForgeRegistry<V> extends Iterable<V> {
    void register(ResourceLocation key, V value);

    boolean containsKey(ResourceLocation key);

    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);

    ITagManager<V> tags();
}
