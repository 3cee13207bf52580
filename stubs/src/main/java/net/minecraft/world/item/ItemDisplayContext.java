// Stand-in for net.minecraft.world.item.ItemDisplayContext: scaffold, members added as the mod uses them.
package net.minecraft.world.item;

public class ItemDisplayContext {
}
