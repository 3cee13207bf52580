// Stand-in for net.minecraftforge.event.level.LevelEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event.level;

public class LevelEvent {
}
