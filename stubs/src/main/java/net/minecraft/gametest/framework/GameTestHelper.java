// Stand-in for net.minecraft.gametest.framework.GameTestHelper: scaffold, members added as the mod uses them.
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
