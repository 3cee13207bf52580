package org.bridatro.pointblankevents.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gameevent.EuclideanGameEventListenerRegistry;
import net.minecraft.world.level.gameevent.GameEventListener;

import org.bridatro.pointblankevents.service.VibrationListenerTracker;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports every game event listener registration and unregistration on
 * {@link EuclideanGameEventListenerRegistry} to {@link VibrationListenerTracker},
 * so the live listener count per level is derived from the registry itself.
 */
@Mixin(EuclideanGameEventListenerRegistry.class)
public abstract class EuclideanGameEventListenerRegistryMixin {

    /**
     * Counts are attributed to the level that owns this registry instance.
     */
    @Shadow
    @Final
    private ServerLevel f_244607_;

    /**
     * Counts every call at HEAD. The per-level count only stays correct while each register call
     * is matched by an unregister.
     */
    @Inject(method = "register", at = @At("HEAD"))
    private void pointblankevents$countRegister(GameEventListener listener, CallbackInfo ci) {
        VibrationListenerTracker.onListenerRegistered(this.f_244607_);
    }

    @Inject(method = "unregister", at = @At("HEAD"))
    private void pointblankevents$countUnregister(GameEventListener listener, CallbackInfo ci) {
        VibrationListenerTracker.onListenerUnregistered(this.f_244607_);
    }
}
