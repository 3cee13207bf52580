// Stand-in for net.minecraft.world.phys.AABB: scaffold, members added as the mod uses them.
package net.minecraft.world.phys;

public class AABB {
}
