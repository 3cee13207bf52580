// Stand-in for net.minecraftforge.client.event.RegisterShadersEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.client.event;

public class RegisterShadersEvent {
}
