// Stand-in for net.minecraftforge.gametest.PrefixGameTestTemplate: scaffold, members added as the mod uses them.
package net.minecraftforge.gametest;

public @interface PrefixGameTestTemplate {
}
