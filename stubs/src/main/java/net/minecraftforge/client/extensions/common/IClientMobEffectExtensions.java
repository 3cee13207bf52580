// Stand-in for Forge's IClientMobEffectExtensions: custom icon and label drawing for a mob effect; false means "draw the default".
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() { };

    /** The extensions the instance's effect hands to initializeClient, or DEFAULT when it hands none. */
    static IClientMobEffectExtensions of(MobEffectInstance instance) {
        IClientMobEffectExtensions[] found = {DEFAULT};
        instance.m_19544_().initializeClient(extensions -> found[0] = extensions);
        return found[0];
    }

    /** Draws the effect's name and time in the inventory panel itself; false means "draw the default label". */
    default boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
            GuiGraphics guiGraphics, int x, int y, int blitOffset) {
        return false;
    }

    default boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
            GuiGraphics guiGraphics, int x, int y, int blitOffset) {
        return false;
    }

    default boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics guiGraphics, int x, int y,
            float z, float alpha) {
        return false;
    }
}
