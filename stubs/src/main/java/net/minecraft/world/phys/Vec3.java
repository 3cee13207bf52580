// Stand-in for net.minecraft.world.phys.Vec3: scaffold, members added as the mod uses them.
package net.minecraft.world.phys;

public class Vec3 {
}
