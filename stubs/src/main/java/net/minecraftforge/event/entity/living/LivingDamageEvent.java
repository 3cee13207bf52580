// Stand-in for net.minecraftforge.event.entity.living.LivingDamageEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent {
}
