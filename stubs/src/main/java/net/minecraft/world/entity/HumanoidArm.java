// Stand-in for Minecraft's HumanoidArm: the main arm of a humanoid.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
