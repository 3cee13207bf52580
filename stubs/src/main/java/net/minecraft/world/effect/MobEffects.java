// Stand-in for net.minecraft.world.effect.MobEffects: scaffold, members added as the mod uses them.
package net.minecraft.world.effect;

public class MobEffects {
}
