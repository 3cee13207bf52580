// Stand-in for net.minecraftforge.registries.tags.ITagManager: scaffold, members added as the mod uses them.
package net.minecraftforge.registries.tags;

public class ITagManager<T> {
}
