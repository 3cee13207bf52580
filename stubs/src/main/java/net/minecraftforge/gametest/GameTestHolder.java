// Stand-in for net.minecraftforge.gametest.GameTestHolder: scaffold, members added as the mod uses them.
package net.minecraftforge.gametest;

public @interface GameTestHolder {
}
