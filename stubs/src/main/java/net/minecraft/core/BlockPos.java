// Stand-in for net.minecraft.core.BlockPos: scaffold, members added as the mod uses them.
package net.minecraft.core;

public class BlockPos {
}
