// Stand-in for Minecraft's FeatureFlagSet: the experimental features a level has on (none here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
