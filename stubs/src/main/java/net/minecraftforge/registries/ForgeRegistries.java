// Stand-in for net.minecraftforge.registries.ForgeRegistries: scaffold, members added as the mod uses them.
package net.minecraftforge.registries;

public class ForgeRegistries {
}
