// Stand-in for net.minecraft.nbt.CompoundTag: scaffold, members added as the mod uses them.
package net.minecraft.nbt;

public class CompoundTag {
}
