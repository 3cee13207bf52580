// Stand-in for FML's FMLCommonSetupEvent: common setup on the mod bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
