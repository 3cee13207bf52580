// Stand-in for Minecraft's InventoryMenu: the player's own menu (crafting, armour, main, hotbar, offhand).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Container inventory) {
        // These are plain slots, so no crafting result is worked out, unlike the game's result
        // slot.
        SimpleContainer crafting = new SimpleContainer(5);
        for (int i = 0; i < 5; i++) {
            f_38839_.add(new Slot(crafting, i));
        }
        for (int i = 0; i < 4; i++) {
            f_38839_.add(new Slot(inventory, 39 - i));
        }
        for (int i = 9; i < 36; i++) {
            f_38839_.add(new Slot(inventory, i));
        }
        for (int i = 0; i < 9; i++) {
            f_38839_.add(new Slot(inventory, i));
        }
        f_38839_.add(new Slot(inventory, 40));
    }
}
