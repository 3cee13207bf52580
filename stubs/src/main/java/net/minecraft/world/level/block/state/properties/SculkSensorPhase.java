// Stand-in for Minecraft's SculkSensorPhase: whether a sculk sensor is idle, triggered or cooling down.
package net.minecraft.world.level.block.state.properties;

public enum SculkSensorPhase {
    INACTIVE,
    ACTIVE,
    COOLDOWN
}
