// Stand-in for net.minecraft.world.damagesource.CombatRules: scaffold, members added as the mod uses them.
package net.minecraft.world.damagesource;

public class CombatRules {
}
