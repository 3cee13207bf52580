// Stand-in for Minecraft's Pose: the body pose an entity is in.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING,
    DYING
}
