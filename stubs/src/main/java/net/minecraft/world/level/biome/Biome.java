// Stand-in for Minecraft's Biome: the kind of terrain a position lies in.
package net.minecraft.world.level.biome;

public final class Biome {
}
