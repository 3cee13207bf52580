// Stand-in for Minecraft's ExplosionDamageCalculator: decides what an explosion may break and hurt.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
