// Stand-in for net.minecraft.world.phys.BlockHitResult: scaffold, members added as the mod uses them.
package net.minecraft.world.phys;

public class BlockHitResult {
}
