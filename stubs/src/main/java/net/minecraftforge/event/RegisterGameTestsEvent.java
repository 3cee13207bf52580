// Stand-in for net.minecraftforge.event.RegisterGameTestsEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event;

public class RegisterGameTestsEvent {
}
