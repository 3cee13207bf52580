// Stand-in for net.minecraftforge.common.util.FakePlayer: scaffold, members added as the mod uses them.
package net.minecraftforge.common.util;

public class FakePlayer {
}
