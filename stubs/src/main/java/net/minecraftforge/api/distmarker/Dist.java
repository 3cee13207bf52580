// Stand-in for net.minecraftforge.api.distmarker.Dist: scaffold, members added as the mod uses them.
package net.minecraftforge.api.distmarker;

public class Dist {
}
