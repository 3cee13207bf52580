// Stand-in for net.minecraft.client.gui.Font: scaffold, members added as the mod uses them.
package net.minecraft.client.gui;

public class Font {
}
