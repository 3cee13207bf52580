// Stand-in for net.minecraft.world.level.block.state.properties.SculkSensorPhase: scaffold, members added as the mod uses them.
package net.minecraft.world.level.block.state.properties;

public class SculkSensorPhase {
}
