// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment: scaffold, members added as the mod uses them.
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
