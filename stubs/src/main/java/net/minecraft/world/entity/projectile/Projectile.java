// Stand-in for net.minecraft.world.entity.projectile.Projectile: scaffold, members added as the mod uses them.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
