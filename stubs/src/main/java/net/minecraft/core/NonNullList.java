// Stand-in for net.minecraft.core.NonNullList: scaffold, members added as the mod uses them.
package net.minecraft.core;

public class NonNullList<T> {
}
