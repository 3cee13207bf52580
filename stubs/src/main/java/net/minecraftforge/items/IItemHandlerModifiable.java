// Stand-in for Forge's IItemHandlerModifiable: an inventory of slots whose stacks can be replaced.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/**
 * Unlike Forge's, does not extend IItemHandler.
 */
public interface IItemHandlerModifiable {
    int getSlots();

    void setStackInSlot(int slot, ItemStack stack);
}
