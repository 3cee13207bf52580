// Stand-in for Minecraft's in-game Gui: only passed to the mod's effect icon hook.
package net.minecraft.client.gui;

public class Gui {
}
