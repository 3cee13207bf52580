// Stand-in for net.minecraft.util.profiling.ProfilerFiller: scaffold, members added as the mod uses them.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
