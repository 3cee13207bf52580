// Stand-in for net.minecraft.world.level.biome.Biome: scaffold, members added as the mod uses them.
package net.minecraft.world.level.biome;

public class Biome {
}
