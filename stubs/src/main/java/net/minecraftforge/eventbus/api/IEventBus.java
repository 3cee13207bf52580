// Stand-in for net.minecraftforge.eventbus.api.IEventBus: scaffold, members added as the mod uses them.
package net.minecraftforge.eventbus.api;

public class IEventBus {
}
