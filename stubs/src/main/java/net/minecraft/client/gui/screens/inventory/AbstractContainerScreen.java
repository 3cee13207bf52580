// Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: scaffold, members added as the mod uses them.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T> {
}
