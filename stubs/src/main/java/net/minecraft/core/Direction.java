// Stand-in for net.minecraft.core.Direction: scaffold, members added as the mod uses them.
package net.minecraft.core;

public class Direction {
}
