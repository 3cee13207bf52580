// Stand-in for Minecraft's AbstractContainerScreen: a menu screen of the standard 176x166 size, centred.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class AbstractContainerScreen<T> extends Screen {
    protected final T menu;
    protected final Inventory inventory;
    protected int imageWidth = 176;
    protected int imageHeight = 166;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        this.inventory = inventory;
    }

    /**
     * Recomputed from the current screen size on each call, unlike Minecraft, which returns the
     * leftPos it sets in init().
     */
    public int getGuiLeft() {
        return (f_96543_ - imageWidth) / 2;
    }

    public int getGuiTop() {
        return (f_96544_ - imageHeight) / 2;
    }

    public int getXSize() {
        return imageWidth;
    }

    public int getYSize() {
        return imageHeight;
    }
}
