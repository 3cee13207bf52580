// Stand-in for net.minecraft.client.gui.GuiGraphics: scaffold, members added as the mod uses them.
package net.minecraft.client.gui;

public class GuiGraphics {
}
