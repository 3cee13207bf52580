/*
 * Replaces the rpm value that GunClientState's fire-cooldown calculation reads, so the heat-aware
 * fire rate from GunStatModifierService decides how quickly the client allows the next shot.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.feature.FireModeFeature;
import com.vicmatskiv.pointblank.util.ClientUtil;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(GunClientState.class)
public abstract class GunClientStateMixin {

    /**
     * Feeds the heat-adjusted fire rate into the fire cooldown calculation,
     * never below 1 rpm.
     */
    @Redirect(
            method = "getFireCooldownDuration",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/vicmatskiv/pointblank/feature/FireModeFeature;getRpm(Lnet/minecraft/world/item/ItemStack;)I"
            ),
            remap = false
    )
    private int redirectRpmForCooldown(@NotNull ItemStack itemStack) {
        // The base rpm is read first and handed to the service with the client player as the
        // starting value.
        int originalRpm = FireModeFeature.getRpm(itemStack);
        Player player = ClientUtil.getClientPlayer();
        // The floor means a service result of 0 or below, for example 0, reaches the cooldown
        // calculation as 1.
        return Math.max(1, GunStatModifierService.applyFireRateWithHeat(originalRpm, player, itemStack));
    }
}
