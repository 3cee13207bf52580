// Stand-in for net.minecraftforge.event.entity.living.LivingHurtEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent {
}
