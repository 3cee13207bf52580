// Stand-in for net.minecraft.core.registries.Registries: scaffold, members added as the mod uses them.
package net.minecraft.core.registries;

public class Registries {
}
