// Stand-in for net.minecraftforge.fml.event.config.ModConfigEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.fml.event.config;

public class ModConfigEvent {
}
