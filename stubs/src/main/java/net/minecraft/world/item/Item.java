// Stand-in for net.minecraft.world.item.Item: scaffold, members added as the mod uses them.
package net.minecraft.world.item;

public class Item {
}
