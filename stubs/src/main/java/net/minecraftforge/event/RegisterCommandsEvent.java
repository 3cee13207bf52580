// Stand-in for net.minecraftforge.event.RegisterCommandsEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
