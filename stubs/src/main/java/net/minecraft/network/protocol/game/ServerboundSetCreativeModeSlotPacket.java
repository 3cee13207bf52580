// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: a creative player putting a stack into a menu slot.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

public class ServerboundSetCreativeModeSlotPacket {
    private final int slotNum;
    private final ItemStack itemStack;

    public ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) {
        this.slotNum = slotNum;
        this.itemStack = itemStack.m_41777_();
    }

    public int m_134561_() {
        return slotNum;
    }

    public ItemStack m_134564_() {
        return itemStack;
    }
}
