// Stand-in for net.minecraft.client.gui.Gui: scaffold, members added as the mod uses them.
package net.minecraft.client.gui;

public class Gui {
}
