/*
 * On the client, passes the three bobbing values a gun reports through GunStatModifierService,
 * along with the local player and that player's held stack when it belongs to this gun. Each hook
 * runs at return, so the service receives the original value and its result replaces it. When
 * there is no player, the original value is kept.
 */
package org.bridatro.pointblankevents.mixin.gun;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GunItem.class)
public abstract class GunItemBobbingMixin {
    @Inject(method = "getBobbing", at = @At("RETURN"), cancellable = true, remap = false)
    private void injectGetBobbing(@NotNull CallbackInfoReturnable<Float> cir) {
        Player player = (Player) Minecraft.m_91087_().m_91288_();
        if (player != null) {
            cir.setReturnValue(GunStatModifierService.applyBobbing(
                    cir.getReturnValue(),
                    player,
                    pointblankevents$heldGun(player)));
        }
    }

    @Inject(method = "getBobbingOnAim", at = @At("RETURN"), cancellable = true, remap = false)
    private void injectGetBobbingOnAim(@NotNull CallbackInfoReturnable<Float> cir) {
        Player player = (Player) Minecraft.m_91087_().m_91288_();
        if (player != null) {
            cir.setReturnValue(GunStatModifierService.applyBobbingOnAim(
                    cir.getReturnValue(),
                    player,
                    pointblankevents$heldGun(player)));
        }
    }

    @Inject(method = "getBobbingRollMultiplier", at = @At("RETURN"), cancellable = true, remap = false)
    private void injectGetBobbingRollMultiplier(@NotNull CallbackInfoReturnable<Float> cir) {
        Player player = (Player) Minecraft.m_91087_().m_91288_();
        if (player != null) {
            cir.setReturnValue(GunStatModifierService.applyBobbingRollMultiplier(
                    cir.getReturnValue(),
                    player,
                    pointblankevents$heldGun(player)));
        }
    }

    /**
     * Returns the held stack only when its m_41720_ result is this very GunItem instance, and
     * ItemStack.f_41583_ otherwise. This way one gun's query never hands the service the stack of
     * a different gun the player is holding.
     */
    private ItemStack pointblankevents$heldGun(@NotNull Player player) {
        ItemStack stack = player.m_21205_();
        return stack.m_41720_() == (Object) this ? stack : ItemStack.f_41583_;
    }
}
