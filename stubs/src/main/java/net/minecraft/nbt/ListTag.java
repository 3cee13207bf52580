// Stand-in for net.minecraft.nbt.ListTag: scaffold, members added as the mod uses them.
package net.minecraft.nbt;

public class ListTag {
}
