/*
 * Hooks each GunClientState's construction so RibbonSpawner receives the finished state object.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.GunClientState;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.ribbon.RibbonSpawner;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wires {@link RibbonSpawner} to each {@link GunClientState} as it is constructed.
 */
@Mixin(GunClientState.class)
public abstract class GunClientStateRibbonMixin {

    /**
     * Injecting at RETURN means the constructor has finished, so the state's fields are set before
     * attach sees it.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    @SuppressWarnings("MixinInnerClass")
    private void pointblankevents$attachRibbonSpawner(@NotNull CallbackInfo ci) {
        // The cast through Object is required because the mixin class is not a GunClientState at
        // compile time.
        RibbonSpawner.attach((GunClientState) (Object) this);
    }
}
