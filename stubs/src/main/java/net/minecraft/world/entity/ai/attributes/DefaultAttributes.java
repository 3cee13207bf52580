// Stand-in for Minecraft's DefaultAttributes (with Forge's additions): the attribute set each living entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new LinkedHashMap<>();

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : LivingEntity.m_21183_().m_22265_();
    }

    /** Forge's attributes view: every living type with its set, vanilla types included. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> suppliers() {
        EntityType<?> loaded = EntityType.f_20532_; // the vanilla types put their sets when EntityType loads
        return Collections.unmodifiableMap(SUPPLIERS);
    }

    /** Forge's EntityAttributeCreationEvent result: the full set for a type. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** Forge's EntityAttributeModificationEvent result: an attribute added, at its default, to a type's set. */
    public static void add(EntityType<? extends LivingEntity> type, Attribute attribute) {
        AttributeSupplier current = m_22297_(type);
        if (!current.baseValues().containsKey(attribute)) {
            SUPPLIERS.put(type, new AttributeSupplier.Builder(current).m_22266_(attribute).m_22265_());
        }
    }
}
