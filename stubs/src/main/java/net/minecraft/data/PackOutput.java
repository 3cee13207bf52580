// Stand-in for net.minecraft.data.PackOutput: scaffold, members added as the mod uses them.
package net.minecraft.data;

public class PackOutput {
}
