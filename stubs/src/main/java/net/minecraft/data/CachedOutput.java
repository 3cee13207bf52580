// Stand-in for net.minecraft.data.CachedOutput: scaffold, members added as the mod uses them.
package net.minecraft.data;

public class CachedOutput {
}
