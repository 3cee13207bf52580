// Stand-in for net.minecraft.world.entity.EntityDimensions: scaffold, members added as the mod uses them.
package net.minecraft.world.entity;

public class EntityDimensions {
}
