// Stand-in for net.minecraft.world.level.ItemLike: scaffold, members added as the mod uses them.
package net.minecraft.world.level;

public class ItemLike {
}
