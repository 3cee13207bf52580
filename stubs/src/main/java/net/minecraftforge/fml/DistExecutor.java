// Stand-in for net.minecraftforge.fml.DistExecutor: scaffold, members added as the mod uses them.
package net.minecraftforge.fml;

public class DistExecutor {
}
