// Stand-in for net.minecraftforge.items.IItemHandlerModifiable: scaffold, members added as the mod uses them.
package net.minecraftforge.items;

public class IItemHandlerModifiable {
}
