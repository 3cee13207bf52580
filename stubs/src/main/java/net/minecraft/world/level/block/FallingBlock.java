// Stand-in for net.minecraft.world.level.block.FallingBlock: scaffold, members added as the mod uses them.
package net.minecraft.world.level.block;

public class FallingBlock {
}
