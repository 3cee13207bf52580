/*
 * Makes the HUD show the modified magazine size: the capacity call inside both gun overlay render
 * methods is redirected, so GunItem's own value is scaled by GunStatModifierService for the local
 * player before it is drawn.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.gui.GunItemOverlay;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(GunItemOverlay.class)
public abstract class GunItemOverlayMixin {

    // Both overlay layouts read magazine capacity through the same call.
    // Redirecting that call keeps the displayed capacity consistent in either.
    @SuppressWarnings("MixinAnnotationTarget")
    @Redirect(
            method = {"renderGunOverlay", "renderGunOverlay2"},
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/vicmatskiv/pointblank/item/GunItem;getMaxAmmoCapacity(Lnet/minecraft/world/item/ItemStack;Lcom/vicmatskiv/pointblank/item/FireModeInstance;)I"
            ),
            remap = false
    )
    private static int redirectMaxAmmoForUI(
            @NotNull GunItem instance,
            ItemStack itemStack,
            FireModeInstance fireModeInstance
    ) {
        // The original capacity is computed first and passed as the base; the local player field
        // can be null, and the service receives it as is.
        int originalMax = instance.getMaxAmmoCapacity(itemStack, fireModeInstance);
        Player player = Minecraft.m_91087_().f_91074_;
        return GunStatModifierService.applyMagSizeMultiplier(originalMax, player, itemStack);
    }

}
