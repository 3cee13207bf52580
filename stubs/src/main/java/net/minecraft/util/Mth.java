// Stand-in for net.minecraft.util.Mth: scaffold, members added as the mod uses them.
package net.minecraft.util;

public class Mth {
}
