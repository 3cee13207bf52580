// Stand-in for net.minecraftforge.registries.RegistryObject: scaffold, members added as the mod uses them.
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
