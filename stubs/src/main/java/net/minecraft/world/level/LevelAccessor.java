// Stand-in for net.minecraft.world.level.LevelAccessor: scaffold, members added as the mod uses them.
package net.minecraft.world.level;

public class LevelAccessor {
}
