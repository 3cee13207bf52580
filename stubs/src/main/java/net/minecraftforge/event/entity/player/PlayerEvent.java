// Stand-in for net.minecraftforge.event.entity.player.PlayerEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event.entity.player;

public class PlayerEvent {
}
