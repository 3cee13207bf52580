// Stand-in for Minecraft's ProfilerFiller: named profiling sections (not measured here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
