/*
 * Multiplies Pointblank's recoil modifier for an item stack by the client player's recoil
 * amplitude multiplier.
 */
package org.bridatro.pointblankevents.mixin;

import com.vicmatskiv.pointblank.feature.RecoilFeature;
import com.vicmatskiv.pointblank.util.ClientUtil;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.RecoilStatService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales the recoil modifier by the local player's recoil stat multiplier,
 * clamped to a fixed range.
 */
@Mixin(RecoilFeature.class)
public abstract class RecoilFeatureMixin {

    /**
     * The lower bound keeps the modifier positive even when the stat multiplier is zero or
     * negative.
     */
    private static final float POINTBLANK_MIN_RECOIL = 0.01F;
    private static final float POINTBLANK_MAX_RECOIL = 10.0F;

    @Inject(
        method = "getRecoilModifier(Lnet/minecraft/world/item/ItemStack;)F",
        at = @At("RETURN"),
        cancellable = true,
        remap = false
    )
    private static void applyRecoilReduction(ItemStack itemStack, @NotNull CallbackInfoReturnable<Float> cir) {
        Player player = ClientUtil.getClientPlayer();
        // With no client player there is no stat to read, so the modifier is returned as
        // Pointblank computed it.
        if (player == null) {
            return;
        }

        float scaled = cir.getReturnValue() * (float) RecoilStatService.amplitudeMultiplier(player, itemStack);
        // The result is clamped to [0.01, 10]. A base of 0.8 with multiplier 0.5 gives 0.4, which
        // stays as it is, while a multiplier of 0 gives 0.0, which is raised to 0.01.
        cir.setReturnValue(Mth.m_14036_(scaled, POINTBLANK_MIN_RECOIL, POINTBLANK_MAX_RECOIL));
    }
}
