// Stand-in for net.minecraft.world.level.block.Blocks: scaffold, members added as the mod uses them.
package net.minecraft.world.level.block;

public class Blocks {
}
