// Stand-in for net.minecraftforge.fml.common.Mod: scaffold, members added as the mod uses them.
package net.minecraftforge.fml.common;

public @interface Mod {
}
