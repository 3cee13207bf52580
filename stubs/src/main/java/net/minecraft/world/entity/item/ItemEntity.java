// Stand-in for net.minecraft.world.entity.item.ItemEntity: scaffold, members added as the mod uses them.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
