// Stand-in for net.minecraft.core.registries.BuiltInRegistries: scaffold, members added as the mod uses them.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
