// Stand-in for net.minecraft.util.RandomSource: scaffold, members added as the mod uses them.
package net.minecraft.util;

public class RandomSource {
}
