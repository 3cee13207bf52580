// Stand-in for net.minecraft.world.damagesource.DamageSource: scaffold, members added as the mod uses them.
package net.minecraft.world.damagesource;

public class DamageSource {
}
