// Stand-in for net.minecraft.world.level.entity.EntityTypeTest: scaffold, members added as the mod uses them.
package net.minecraft.world.level.entity;

public class EntityTypeTest {
}
