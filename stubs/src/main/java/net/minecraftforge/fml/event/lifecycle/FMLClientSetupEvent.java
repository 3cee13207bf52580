// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
