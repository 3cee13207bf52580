// Stand-in for net.minecraft.client.gui.screens.Screen: scaffold, members added as the mod uses them.
package net.minecraft.client.gui.screens;

public class Screen {
}
