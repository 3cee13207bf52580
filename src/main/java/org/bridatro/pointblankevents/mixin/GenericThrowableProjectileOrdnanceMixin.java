/*
 * Lets OrdnanceService take over thrown Point Blank projectiles. On the server's first tick the
 * service is asked to configure the projectile, and after that it is ticked every tick. Block and
 * entity impacts go to the service only while an OrdnanceRuntime is attached. Through the
 * OrdnanceHolder methods the service stores its runtime and controlled flag on the entity itself,
 * and it can move the projectile directly, overriding position, velocity and gravity.
 */
package org.bridatro.pointblankevents.mixin;

import com.vicmatskiv.pointblank.entity.GenericThrowableProjectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.service.OrdnanceHolder;
import org.bridatro.pointblankevents.service.OrdnanceRuntime;
import org.bridatro.pointblankevents.service.OrdnanceService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link GenericThrowableProjectile} into {@link OrdnanceService}: a single injected tick and two
 * cancellable impact injects, all delegating to the service. Impacts are only intercepted when an
 * {@link OrdnanceRuntime} is attached through {@link OrdnanceHolder}; otherwise the normal impact handling runs.
 */
@Mixin(value = GenericThrowableProjectile.class, priority = 900)
public abstract class GenericThrowableProjectileOrdnanceMixin implements OrdnanceHolder {

    /**
     * Shadowed so driveOrdnance can overwrite the gravity the projectile applies in its own
     * movement code.
     */
    @Shadow(remap = false)
    private float gravity;

    /**
     * Per-projectile runtime, null until OrdnanceService attaches one through the setter. While it
     * is null, both impact hooks leave the normal handling alone.
     */
    @Unique
    @Nullable
    private OrdnanceRuntime pointblankevents$ordnance;

    /**
     * Whether the projectile's motion is currently controlled by {@link OrdnanceService}.
     */
    @Unique
    private boolean pointblankevents$ordnanceControlled;

    @Inject(method = "tick", at = @At("HEAD"))
    private void pointblankevents$tickOrdnance(CallbackInfo ci) {
        GenericThrowableProjectile self = (GenericThrowableProjectile) (Object) this;
        // Configuration happens once, when the tick counter is zero, and only on the server. The
        // thrower is passed when it is a living entity and null otherwise, and no item stack is
        // known here, so the empty stack is supplied.
        if (self.f_19797_ == 0 && !self.m_9236_().f_46443_) {
            OrdnanceService.configure(self, self.m_19749_() instanceof LivingEntity thrower ? thrower : null,
                    ItemStack.f_41583_);
        }
        // Ticking runs on both sides and every tick, including the first, right after
        // configuration.
        OrdnanceService.tick(self);
    }

    @Inject(method = "onHitBlock", at = @At("HEAD"), cancellable = true)
    private void pointblankevents$interceptBlockImpact(@NotNull BlockHitResult hit, CallbackInfo ci) {
        // The service's return value decides cancellation: true cancels the projectile's own block
        // impact, and false lets it run.
        if (this.pointblankevents$ordnance != null
                && OrdnanceService.onHitBlock((GenericThrowableProjectile) (Object) this, hit)) {
            ci.cancel();
        }
    }

    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void pointblankevents$interceptEntityImpact(@NotNull EntityHitResult hit, CallbackInfo ci) {
        if (this.pointblankevents$ordnance != null
                && OrdnanceService.onHitEntity((GenericThrowableProjectile) (Object) this, hit)) {
            ci.cancel();
        }
    }

    @Override
    @Nullable
    public OrdnanceRuntime pointblankevents$ordnance() {
        return this.pointblankevents$ordnance;
    }

    @Override
    public void pointblankevents$setOrdnance(@Nullable OrdnanceRuntime runtime) {
        this.pointblankevents$ordnance = runtime;
    }

    @Override
    public boolean pointblankevents$isOrdnanceControlled() {
        return this.pointblankevents$ordnanceControlled;
    }

    @Override
    public void pointblankevents$setOrdnanceControlled(boolean controlled) {
        this.pointblankevents$ordnanceControlled = controlled;
    }

    @Override
    public void pointblankevents$driveOrdnance(@NotNull Vec3 position, @NotNull Vec3 velocity, double gravity) {
        GenericThrowableProjectile self = (GenericThrowableProjectile) (Object) this;
        self.m_146884_(position);
        self.m_20256_(velocity);
        // Replace the projectile's own gravity with the driven value.
        this.gravity = (float) gravity;
        // Marks the entity so the changed motion is sent to clients.
        self.f_19864_ = true;
    }
}
