// Stand-in for Minecraft's EffectRenderingInventoryScreen: a container screen that shows the player's effects.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class EffectRenderingInventoryScreen<T> extends AbstractContainerScreen<T> {
    public EffectRenderingInventoryScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }
}
