// Stand-in for net.minecraft.util.GsonHelper: scaffold, members added as the mod uses them.
package net.minecraft.util;

public class GsonHelper {
}
