// Stand-in for net.minecraftforge.fml.loading.FMLPaths: scaffold, members added as the mod uses them.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
