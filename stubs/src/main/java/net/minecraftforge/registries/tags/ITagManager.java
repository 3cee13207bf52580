// Stand-in for Forge's ITagManager: a registry's tags, by tag key and by member.
package net.minecraftforge.registries.tags;

import java.util.Optional;

import net.minecraft.tags.TagKey;

public interface ITagManager<V> {
    ITag<V> getTag(TagKey<V> tag);

    Optional<IReverseTag<V>> getReverseTag(V value);
}
