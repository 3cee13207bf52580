// Stand-in for net.minecraftforge.common.MinecraftForge: scaffold, members added as the mod uses them.
package net.minecraftforge.common;

public class MinecraftForge {
}
