// Stand-in for net.minecraftforge.common.util.LazyOptional: scaffold, members added as the mod uses them.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
