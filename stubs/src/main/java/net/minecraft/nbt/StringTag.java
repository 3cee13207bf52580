// Stand-in for net.minecraft.nbt.StringTag: scaffold, members added as the mod uses them.
package net.minecraft.nbt;

public class StringTag {
}
