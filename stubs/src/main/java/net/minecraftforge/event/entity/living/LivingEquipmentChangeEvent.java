// Stand-in for net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event.entity.living;

public class LivingEquipmentChangeEvent {
}
