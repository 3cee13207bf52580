// Stand-in for net.minecraftforge.event.entity.EntityAttributeModificationEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event.entity;

public class EntityAttributeModificationEvent {
}
