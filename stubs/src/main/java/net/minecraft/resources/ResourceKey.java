// Stand-in for net.minecraft.resources.ResourceKey: scaffold, members added as the mod uses them.
package net.minecraft.resources;

public class ResourceKey<T> {
}
