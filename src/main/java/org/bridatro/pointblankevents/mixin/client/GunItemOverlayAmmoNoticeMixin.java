/*
 * Draws the ammo-adjustment notice from AmmoAdjustmentDisplay on top of the gun HUD, after either
 * of the two overlay render methods finishes. Nothing is drawn when the client config turns
 * notices off or the display has no text. The corner layout right-aligns the notice one text line
 * below the top inset, the plate layout places it above a plate right of the screen centre, and
 * both fade with the display's alpha.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.gui.GunItemOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.service.AmmoAdjustmentDisplay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunItemOverlay.class)
public abstract class GunItemOverlayAmmoNoticeMixin {
    /**
     * Pixel margin from the right and top edges in the corner layout.
     */
    @Unique
    private static final int pointblankevents$EDGE_INSET = 10;
    /**
     * Plate height in pixels, used to find the plate's top edge from the bottom of the screen.
     */
    @Unique
    private static final int pointblankevents$PLATE_HEIGHT = 22;

    @SuppressWarnings("MixinAnnotationTarget")
    @Inject(method = "renderGunOverlay", at = @At("TAIL"), remap = false)
    private static void pointblankevents$noticeCorner(GuiGraphics guiGraphics, ItemStack stack, @NotNull CallbackInfo ci) {
        Minecraft minecraft = Minecraft.m_91087_();
        Component notice = pointblankevents$notice();
        if (notice == null) return;
        // Right-aligns the text: a 320-wide screen with 60-pixel text gives x = 320 - 60 - 10 =
        // 250.
        int x = minecraft.m_91268_().m_85445_() - minecraft.f_91062_.m_92852_(notice) - pointblankevents$EDGE_INSET;
        // Moves one text line plus one pixel below the inset, e.g. 10 + 9 + 1 = 20 with a line
        // height of 9.
        int y = pointblankevents$EDGE_INSET + minecraft.f_91062_.f_92710_ + 1;
        guiGraphics.m_280614_(minecraft.f_91062_, notice, x, y, pointblankevents$alphaColor(), false);
    }

    // The alternate layout places the notice above the edge plate.
    @SuppressWarnings("MixinAnnotationTarget")
    @Inject(method = "renderGunOverlay2", at = @At("TAIL"), remap = false)
    private static void pointblankevents$noticePlate(GuiGraphics guiGraphics, ItemStack stack, @NotNull CallbackInfo ci) {
        Minecraft minecraft = Minecraft.m_91087_();
        Component notice = pointblankevents$notice();
        if (notice == null) return;
        int plateY = minecraft.m_91268_().m_85446_() - pointblankevents$PLATE_HEIGHT;
        // Example: width 320 gives plateX = 160 + 97 = 257, and the text starts 5 pixels further
        // in at 262.
        int plateX = (minecraft.m_91268_().m_85445_() >> 1) + 97;
        int x = plateX + 5;
        // Height 240 gives plateY = 218; with a line height of 9, y = 218 - 5 - 9 - 1 = 203, so
        // the text ends above the plate.
        int y = plateY - 5 - minecraft.f_91062_.f_92710_ - 1;
        guiGraphics.m_280614_(minecraft.f_91062_, notice, x, y, pointblankevents$alphaColor(), false);
    }

    @Unique
    private static Component pointblankevents$notice() {
        // Null means nothing to draw, both when notices are disabled and when the display returns
        // no text.
        return PBEventsClientConfig.ammoAdjustmentNotices() ? AmmoAdjustmentDisplay.text() : null;
    }

    @Unique
    private static int pointblankevents$alphaColor() {
        // Alpha 0.5 gives 128 and alpha 0 gives the floor of 4; the min below caps values above 1
        // at 255, and the low 24 bits make the colour white.
        int alpha = Math.max(4, Math.round(AmmoAdjustmentDisplay.alpha() * 255f));
        return (Math.min(255, alpha) << 24) | 0x00FFFFFF;
    }
}
