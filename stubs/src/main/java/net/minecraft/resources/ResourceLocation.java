// Stand-in for net.minecraft.resources.ResourceLocation: scaffold, members added as the mod uses them.
package net.minecraft.resources;

public class ResourceLocation {
}
