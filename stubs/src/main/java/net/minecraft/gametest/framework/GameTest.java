// Stand-in for net.minecraft.gametest.framework.GameTest: scaffold, members added as the mod uses them.
package net.minecraft.gametest.framework;

public @interface GameTest {
}
