// Stand-in for PointBlank's GunItemOverlay: the HUD line with the held gun's rounds and capacity.
package com.vicmatskiv.pointblank.client.gui;

import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class GunItemOverlay {
    private GunItemOverlay() {
    }

    public static void renderGunOverlay(GuiGraphics guiGraphics, ItemStack stack) {
        if (stack.m_41720_() instanceof GunItem gunItem) {
            FireModeInstance fireMode = GunItem.getFireModeInstance(stack);
            draw(guiGraphics, stack, fireMode, gunItem.getMaxAmmoCapacity(stack, fireMode), 10, 10);
        }
    }

    public static void renderGunOverlay2(GuiGraphics guiGraphics, ItemStack stack) {
        if (stack.m_41720_() instanceof GunItem gunItem) {
            Minecraft minecraft = Minecraft.m_91087_();
            FireModeInstance fireMode = GunItem.getFireModeInstance(stack);
            draw(guiGraphics, stack, fireMode, gunItem.getMaxAmmoCapacity(stack, fireMode),
                    (minecraft.m_91268_().m_85445_() >> 1) + 102, minecraft.m_91268_().m_85446_() - 17);
        }
    }

    private static void draw(GuiGraphics guiGraphics, ItemStack stack, FireModeInstance fireMode, int max, int x, int y) {
        Component text = Component.m_237113_(GunItem.getAmmo(stack, fireMode) + "/" + max);
        guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_, text, x, y, 0xFFFFFFFF, false);
    }
}
