// Stand-in for net.minecraftforge.fml.ModLoadingContext: scaffold, members added as the mod uses them.
package net.minecraftforge.fml;

public class ModLoadingContext {
}
