// Stand-in for FML's SidedThreadGroups: the thread group the logical server runs its threads in.
package net.minecraftforge.fml.util.thread;

public final class SidedThreadGroups {
    public static final ThreadGroup SERVER = new ThreadGroup("SERVER");

    private SidedThreadGroups() {
    }
}
