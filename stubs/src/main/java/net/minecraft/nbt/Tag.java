// Stand-in for net.minecraft.nbt.Tag: scaffold, members added as the mod uses them.
package net.minecraft.nbt;

public class Tag {
}
