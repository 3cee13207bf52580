// Stand-in for net.minecraftforge.eventbus.api.EventPriority: scaffold, members added as the mod uses them.
package net.minecraftforge.eventbus.api;

public class EventPriority {
}
