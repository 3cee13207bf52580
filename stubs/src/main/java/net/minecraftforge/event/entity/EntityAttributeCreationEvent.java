// Stand-in for net.minecraftforge.event.entity.EntityAttributeCreationEvent: scaffold, members added as the mod uses them.
package net.minecraftforge.event.entity;

public class EntityAttributeCreationEvent {
}
