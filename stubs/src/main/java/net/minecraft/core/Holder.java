// Stand-in for net.minecraft.core.Holder: scaffold, members added as the mod uses them.
package net.minecraft.core;

public class Holder<T> {
}
