// Stand-in for net.minecraft.world.level.block.state.BlockState: scaffold, members added as the mod uses them.
package net.minecraft.world.level.block.state;

public class BlockState {
}
