// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: scaffold, members added as the mod uses them.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
