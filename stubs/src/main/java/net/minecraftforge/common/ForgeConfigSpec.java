// Stand-in for net.minecraftforge.common.ForgeConfigSpec: scaffold, members added as the mod uses them.
package net.minecraftforge.common;

public class ForgeConfigSpec {
}
