// Stand-in for Curios' IDynamicStackHandler: the stacks in one curio slot type.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Curios' own interface also declares previous-stack methods, which this stub omits.
 */
public interface IDynamicStackHandler extends IItemHandlerModifiable {
    ItemStack getStackInSlot(int slot);
}
