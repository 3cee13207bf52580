// Stand-in for net.minecraftforge.fml.util.thread.SidedThreadGroups: scaffold, members added as the mod uses them.
package net.minecraftforge.fml.util.thread;

public class SidedThreadGroups {
}
