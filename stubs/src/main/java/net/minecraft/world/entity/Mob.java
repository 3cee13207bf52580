// Stand-in for Minecraft's Mob: a living entity with hand and armour slots, a target and AI switches.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private final List<ItemStack> handItems = new ArrayList<>(List.of(ItemStack.f_41583_, ItemStack.f_41583_));
    private final List<ItemStack> armorItems = new ArrayList<>(
            List.of(ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_));
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_21530_() {
        this.persistenceRequired = true;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return armorItems;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return (slot.m_20743_() == EquipmentSlot.Type.HAND ? handItems : armorItems).get(slot.m_20749_());
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        (slot.m_20743_() == EquipmentSlot.Type.HAND ? handItems : armorItems).set(slot.m_20749_(), stack);
    }

    @Override
    public HumanoidArm m_5737_() {
        // Always the right arm here; Minecraft's mobs can be left-handed and then report the left
        // arm.
        return HumanoidArm.RIGHT;
    }
}
