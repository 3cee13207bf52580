// Stand-in for net.minecraft.world.entity.EntityType: scaffold, members added as the mod uses them.
package net.minecraft.world.entity;

public class EntityType<T> {
}
