// Stand-in for net.minecraftforge.eventbus.api.Event: scaffold, members added as the mod uses them.
package net.minecraftforge.eventbus.api;

public class Event {
}
