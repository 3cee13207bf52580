// Stand-in for Minecraft's DefaultAttributes (with Forge's additions): the attribute set each living entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : LivingEntity.m_21183_().m_22265_();
    }

    /** Forge's EntityAttributeCreationEvent result: the full set for a modded type. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** Forge's EntityAttributeModificationEvent result: one attribute added to a type's set. */
    public static void add(EntityType<?> type, Attribute attribute, double value) {
        AttributeSupplier current = SUPPLIERS.get(type);
        AttributeSupplier.Builder builder = current != null ? new AttributeSupplier.Builder(current)
                : LivingEntity.m_21183_();
        SUPPLIERS.put(type, builder.m_22268_(attribute, value).m_22265_());
    }
}
