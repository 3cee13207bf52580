// Stand-in for net.minecraft.Util: scaffold, members added as the mod uses them.
package net.minecraft;

public class Util {
}
