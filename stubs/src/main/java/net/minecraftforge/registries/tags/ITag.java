// Stand-in for Forge's ITag: the members of one tag.
package net.minecraftforge.registries.tags;

public interface ITag<V> extends Iterable<V> {
}
