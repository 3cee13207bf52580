// Stand-in for net.minecraft.world.damagesource.DamageTypes: scaffold, members added as the mod uses them.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
