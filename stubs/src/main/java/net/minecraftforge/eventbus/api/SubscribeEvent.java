// Stand-in for net.minecraftforge.eventbus.api.SubscribeEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}
