// Stand-in for net.minecraftforge.fml.ModList: scaffold, members added as the mod uses them.
package net.minecraftforge.fml;

public class ModList {
}
