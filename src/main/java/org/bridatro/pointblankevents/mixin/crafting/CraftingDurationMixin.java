/*
 * Makes the crafting duration reported by the five targeted Point Blank item classes 1 millisecond
 * whenever the synced instant-crafting flag is on, and leaves the original duration in place
 * otherwise.
 */
package org.bridatro.pointblankevents.mixin.crafting;

import com.vicmatskiv.pointblank.item.AmmoItem;
import com.vicmatskiv.pointblank.item.AttachmentItem;
import com.vicmatskiv.pointblank.item.GunItem;
import com.vicmatskiv.pointblank.item.MiscItem;
import com.vicmatskiv.pointblank.item.ThrowableItem;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.SyncedGameplayConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({GunItem.class, AttachmentItem.class, AmmoItem.class, MiscItem.class, ThrowableItem.class})
public abstract class CraftingDurationMixin {
    // The duration forced onto every targeted item, in milliseconds.
    private static final long INSTANT_DURATION_MILLIS = 1L;

    @Inject(method = "getCraftingDuration", at = @At("HEAD"), cancellable = true, remap = false)
    private void pointblankevents$applyInstantCrafting(@NotNull CallbackInfoReturnable<Long> cir) {
        // The hook sits at the head of getCraftingDuration and sets a return value, so the
        // original body is skipped entirely while the flag is on; while it is off, the callback
        // does nothing and the method runs as normal.
        if (SyncedGameplayConfig.instantCrafting()) {
            cir.setReturnValue(INSTANT_DURATION_MILLIS);
        }
    }
}
