// Stand-in for Forge's EntityAttributeModificationEvent: mods add attributes to existing entity types.
package net.minecraftforge.event.entity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeModificationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, Set<Attribute>> attributes;

    /** {@code attributes} maps each living entity type to the attributes it has; added ones go into the same sets. */
    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, Set<Attribute>> attributes) {
        this.attributes = attributes;
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        attributes.computeIfAbsent(entityType, type -> new LinkedHashSet<>()).add(attribute);
    }

    public boolean has(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        Set<Attribute> set = attributes.get(entityType);
        return set != null && set.contains(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return List.copyOf(attributes.keySet());
    }
}
