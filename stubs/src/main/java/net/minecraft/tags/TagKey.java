// Stand-in for net.minecraft.tags.TagKey: scaffold, members added as the mod uses them.
package net.minecraft.tags;

public class TagKey<T> {
}
