// Stand-in for net.minecraft.world.entity.LivingEntity: scaffold, members added as the mod uses them.
package net.minecraft.world.entity;

public class LivingEntity {
}
