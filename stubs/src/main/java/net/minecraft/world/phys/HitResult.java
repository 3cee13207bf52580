// Stand-in for net.minecraft.world.phys.HitResult: scaffold, members added as the mod uses them.
package net.minecraft.world.phys;

public class HitResult {
}
