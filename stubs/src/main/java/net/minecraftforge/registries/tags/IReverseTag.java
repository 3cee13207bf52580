// Stand-in for Forge's IReverseTag: the tags one registry member is in.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface IReverseTag<V> {
    Stream<TagKey<V>> getTagKeys();
}
