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
        draw(guiGraphics, stack, 10, 10);
    }

    public static void renderGunOverlay2(GuiGraphics guiGraphics, ItemStack stack) {
        Minecraft minecraft = Minecraft.m_91087_();
        draw(guiGraphics, stack, (minecraft.m_91268_().m_85445_() >> 1) + 102, minecraft.m_91268_().m_85446_() - 17);
    }

    private static void draw(GuiGraphics guiGraphics, ItemStack stack, int x, int y) {
        if (!(stack.m_41720_() instanceof GunItem gunItem)) {
            return;
        }
        FireModeInstance fireMode = GunItem.getFireModeInstance(stack);
        int max = gunItem.getMaxAmmoCapacity(stack, fireMode);
        Component text = Component.m_237113_(GunItem.getAmmo(stack, fireMode) + "/" + max);
        guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_, text, x, y, 0xFFFFFFFF, false);
    }
}
