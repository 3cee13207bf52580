// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots, offhand slot and selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;

    public static int m_36059_() {
        return 9;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < 36) {
            return f_35974_;
        }
        return slot < 40 ? f_35975_ : f_35976_;
    }

    private static int indexIn(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public int m_6643_() {
        return 41;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot < 0 || slot >= m_6643_() ? ItemStack.f_41583_ : listFor(slot).get(indexIn(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        listFor(slot).set(indexIn(slot), stack);
    }

    /** Puts the stack into the first empty main slot; false when the inventory is full. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // Only an empty slot takes the stack here; Minecraft's add first tops up matching stacks
        // and can place part of a stack when room runs out.
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
                return true;
            }
        }
        return false;
    }
}
