/*
 * Cuts the crafting screen's post-craft cooldown to 1 when instant crafting is on, by overwriting
 * the screen's own field right after its constructor finishes.
 */
package org.bridatro.pointblankevents.mixin.crafting;

import com.vicmatskiv.pointblank.client.gui.CraftingScreen;

import org.bridatro.pointblankevents.service.SyncedGameplayConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CraftingScreen.class)
public abstract class CraftingScreenCooldownMixin {
    @Shadow(remap = false)
    private long craftingCompletedCooldownDuration;

    /**
     * Running at constructor return means the constructor's own assignment is already done, so
     * this write wins; the flag is read once per screen, so a config change affects only screens
     * opened after it.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void pointblankevents$applyInstantCrafting(CallbackInfo ci) {
        if (SyncedGameplayConfig.instantCrafting()) {
            craftingCompletedCooldownDuration = 1L;
        }
    }
}
