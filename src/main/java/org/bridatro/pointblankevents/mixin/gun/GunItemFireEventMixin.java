package org.bridatro.pointblankevents.mixin.gun;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.vicmatskiv.pointblank.entity.ProjectileLike;
import com.vicmatskiv.pointblank.item.AmmoItem;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.events.GunAimEvent;
import org.bridatro.pointblankevents.events.GunFireEvent;
import org.bridatro.pointblankevents.events.GunShotResolvedEvent;
import org.bridatro.pointblankevents.events.shooter.GunShooterFireEvent;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.service.FireRateLimiter;
import org.bridatro.pointblankevents.service.GunProjectileContextService;
import org.bridatro.pointblankevents.service.GunShotContextTracker;
import org.bridatro.pointblankevents.service.HeatService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin that emits fire events from the server-authoritative gun firing path.
 */
@Mixin(value = GunItem.class)
public abstract class GunItemFireEventMixin {

    /**
     * Aiming state captured before {@link GunItem#handleAimingChangeRequest} mutates it, so a
     * {@link GunAimEvent} is posted only when the aiming state actually toggles.
     */
    @Unique
    private static final ThreadLocal<Boolean> POINTBLANKEVENTS$AIMING_BEFORE = new ThreadLocal<>();

    /**
     * Wraps the hitscan fire request. Requests that exceed the fire rate or hit an overheated gun
     * fire nothing; otherwise the pre-events are posted, the shot is tracked while the original
     * request runs, and the post-events are posted if the shot actually fired.
     */
    @WrapMethod(
            method = "handleClientHitScanFireRequest",
            remap = false)
    private void pointblankevents$wrapHitScanFireRequest(
            @NotNull final ServerPlayer player,
            final FireModeInstance fireModeInstance,
            final UUID stateId,
            final int slotIndex,
            final int correlationId,
            final boolean isAiming,
            final long requestSeed,
            @NotNull final Operation<Void> original) {

        // The gun is read from the slot the client named, before any check, so every event and the
        // tracker see the same stack.
        final ItemStack gun = player.m_150109_().m_8020_(slotIndex);
        // The checks run in a fixed order: fire rate, then overheat, then the pre-events. A
        // rejected request returns before Point Blank's handler runs and posts no fire events.
        if (pointblankevents$exceedsFireRate(player, gun, fireModeInstance)) {
            return;
        }
        if (pointblankevents$isOverheated(gun, player)) {
            return;
        }
        if (pointblankevents$firePreEventAndCheckCancel(player, gun, fireModeInstance, stateId, slotIndex,
                correlationId, isAiming, requestSeed, false)) {
            return;
        }

        // The context is opened before the original runs, so the fire-sound and projectile hooks
        // inside it can find the current shot.
        GunShotContextTracker.begin(gun, fireModeInstance, stateId, slotIndex, correlationId,
                isAiming, requestSeed, false);
        final GunShotContextTracker.Snapshot snapshot;
        // The call is wrapped in try/finally so begin and finish stay paired even when the
        // original request throws. In that case the exception propagates and no post-events are
        // posted.
        try {
            original.call(player, fireModeInstance, stateId, slotIndex, correlationId, isAiming,
                    requestSeed);
        } finally {
            snapshot = GunShotContextTracker.finish();
        }
        // Post-events are decided by the snapshot, not by this wrapper, because Point Blank can
        // still reject the request inside its own handler.
        pointblankevents$firePostEvents(player, snapshot);
    }

    /**
     * Wraps the projectile fire request with the same fire-rate, overheat, pre-event and
     * post-event handling as the hitscan path.
     */
    @WrapMethod(
            method = "handleClientProjectileFireRequest",
            remap = false)
    private void pointblankevents$wrapProjectileFireRequest(
            @NotNull final ServerPlayer player,
            final FireModeInstance fireModeInstance,
            final UUID stateId,
            final int slotIndex,
            final int correlationId,
            final boolean isAiming,
            final double spawnPositionX,
            final double spawnPositionY,
            final double spawnPositionZ,
            final double spawnDirectionX,
            final double spawnDirectionY,
            final double spawnDirectionZ,
            final int targetEntityId,
            final long requestSeed,
            @NotNull final Operation<Void> original) {

        // This path follows the same order as the hitscan wrapper: slot read, fire rate, overheat,
        // pre-events, tracked call, post-events.
        final ItemStack gun = player.m_150109_().m_8020_(slotIndex);
        if (pointblankevents$exceedsFireRate(player, gun, fireModeInstance)) {
            return;
        }
        if (pointblankevents$isOverheated(gun, player)) {
            return;
        }
        if (pointblankevents$firePreEventAndCheckCancel(player, gun, fireModeInstance, stateId, slotIndex,
                correlationId, isAiming, requestSeed, true)) {
            return;
        }

        // Passing true marks the tracked shot and its events as projectile shots.
        GunShotContextTracker.begin(gun, fireModeInstance, stateId, slotIndex, correlationId,
                isAiming, requestSeed, true);
        final GunShotContextTracker.Snapshot snapshot;
        try {
            original.call(player, fireModeInstance, stateId, slotIndex, correlationId, isAiming,
                    spawnPositionX, spawnPositionY, spawnPositionZ, spawnDirectionX, spawnDirectionY, spawnDirectionZ,
                    targetEntityId, requestSeed);
        } finally {
            snapshot = GunShotContextTracker.finish();
        }
        pointblankevents$firePostEvents(player, snapshot);
    }

    /**
     * Marks the shot as validated the instant the server plays the fire sound, a point reached by
     * both fire request paths.
     */
    @WrapOperation(
            method = {
                    "handleClientHitScanFireRequest",
                    "handleClientProjectileFireRequest"
            },
            at = @At(value = "INVOKE",
                    target = "Lcom/vicmatskiv/pointblank/feature/SoundFeature;playFireSound(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V"),
            remap = false)
    private void pointblankevents$markValidatedShot(
            @NotNull final Player player,
            @NotNull final ItemStack gun,
            @NotNull final Operation<Void> original) {
        // The shot is marked before the sound plays. A request that Point Blank rejects before
        // reaching the sound call is never marked, so its post-events are skipped.
        GunShotContextTracker.markFired();
        original.call(player, gun);
    }

    /**
     * Links a spawned projectile to the firing gun and the current shot so its impact can be
     * attributed.
     */
    @WrapOperation(
            method = "handleClientProjectileFireRequest",
            at = @At(value = "INVOKE",
                    target = "Lcom/vicmatskiv/pointblank/item/AmmoItem;createProjectile(Lnet/minecraft/world/entity/LivingEntity;DDD)Lcom/vicmatskiv/pointblank/entity/ProjectileLike;"),
            remap = false)
    private ProjectileLike pointblankevents$captureProjectileContext(
            @NotNull final AmmoItem ammo,
            @NotNull final LivingEntity shooter,
            final double x,
            final double y,
            final double z,
            @NotNull final Operation<ProjectileLike> original) {
        final ProjectileLike projectile = original.call(ammo, shooter, x, y, z);
        // The projectile is linked right after it is created, while the tracker still holds this
        // shot's gun. Impacts can then be attributed to the correct gun and shot.
        GunProjectileContextService.attach(projectile, shooter, GunShotContextTracker.currentGun());
        GunShotContextTracker.attachProjectile(projectile);
        return projectile;
    }

    /**
     * Captures the ADS state before {@link GunItem#handleAimingChangeRequest} mutates the gun data.
     */
    @Inject(method = "handleAimingChangeRequest", at = @At(value = "HEAD"), remap = false)
    private void pointblankevents$captureAimingState(
            final Player player,
            @NotNull final ItemStack itemStack,
            final UUID stateId,
            final int slotIndex,
            final boolean isAiming,
            final CallbackInfo ci) {

        // The state is stored per thread so the RETURN hook of the same call can compare it with
        // the new state.
        POINTBLANKEVENTS$AIMING_BEFORE.set(GunItem.isAiming(itemStack));
    }

    /**
     * Emits a {@link GunAimEvent} when the ADS state actually transitions.
     */
    @Inject(method = "handleAimingChangeRequest", at = @At(value = "RETURN"), remap = false)
    private void pointblankevents$postAimingTransition(
            final Player player,
            @NotNull final ItemStack itemStack,
            final UUID stateId,
            final int slotIndex,
            final boolean isAiming,
            final CallbackInfo ci) {

        final Boolean before = POINTBLANKEVENTS$AIMING_BEFORE.get();
        // The value is cleared at once so it cannot carry over into a later aiming request.
        POINTBLANKEVENTS$AIMING_BEFORE.remove();

        final boolean after = GunItem.isAiming(itemStack);
        // A null value means no state was captured for this call. An unchanged state, such as a
        // repeated request to keep aiming, posts nothing.
        if (before == null || before == after) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new GunAimEvent(player, itemStack, after));
    }

    /**
     * Returns {@code true} when the request exceeds the allowed fire rate and must be dropped.
     * Fake players are never limited.
     */
    @Unique
    private boolean pointblankevents$exceedsFireRate(
            @NotNull final ServerPlayer player,
            @NotNull final ItemStack gun,
            final FireModeInstance fireModeInstance) {
        // Fake players skip the limiter entirely, so automated shooters are never throttled.
        if (player instanceof FakePlayer) {
            return false;
        }
        return !FireRateLimiter.allow(player, gun, fireModeInstance);
    }

    /**
     * Returns {@code true} while the gun is locked out by overheating at the current game time.
     */
    @Unique
    private boolean pointblankevents$isOverheated(@NotNull final ItemStack gun, @NotNull final ServerPlayer player) {
        // Level game time is the clock used for the heat lockout.
        return HeatService.lockedOut(gun, player, player.m_9236_().m_46467_());
    }

    /**
     * Posts {@link GunFireEvent.Pre} and then {@link GunShooterFireEvent.Pre} before the shot
     * resolves and reports whether either was cancelled. A cancelled pre-event means the shot
     * must not fire.
     */
    @Unique
    private boolean pointblankevents$firePreEventAndCheckCancel(
            @NotNull final ServerPlayer player,
            @NotNull final ItemStack gun,
            final FireModeInstance fireMode,
            final UUID stateId,
            final int slotIndex,
            final int correlationId,
            final boolean aiming,
            final long requestSeed,
            final boolean projectile) {
        final GunFireEvent.Pre event = new GunFireEvent.Pre(
                player, gun, fireMode, stateId, slotIndex, correlationId, aiming, requestSeed, projectile);
        MinecraftForge.EVENT_BUS.post(event);
        // The shooter event is posted only if the first event was not cancelled. Its listeners
        // never see shots that GunFireEvent listeners cancelled.
        if (event.isCanceled()) {
            return true;
        }

        final GunShooterFireEvent.Pre shooterEvent = new GunShooterFireEvent.Pre(
                player, gun, fireMode, stateId, slotIndex, correlationId, aiming, requestSeed, projectile);
        MinecraftForge.EVENT_BUS.post(shooterEvent);
        return shooterEvent.isCanceled();
    }

    /**
     * Posts the fire post-events only once a shot genuinely fired (validated), then the
     * {@link GunShotResolvedEvent} carrying the per-shot damage outcome.
     */
    @Unique
    private void pointblankevents$firePostEvents(
            @NotNull final ServerPlayer player,
            final GunShotContextTracker.Snapshot snapshot) {
        // There is no snapshot, or the shot never reached the fire sound. Nothing is posted in
        // either case.
        if (snapshot == null || !snapshot.fired()) {
            return;
        }

        // Post events are posted in a fixed order: GunFireEvent.Post, then
        // GunShooterFireEvent.Post, then GunShotResolvedEvent.
        MinecraftForge.EVENT_BUS.post(new GunFireEvent.Post(
                player, snapshot.gun(), snapshot.fireMode(), snapshot.stateId(), snapshot.slotIndex(),
                snapshot.correlationId(), snapshot.aiming(), snapshot.requestSeed(), snapshot.projectile()));
        MinecraftForge.EVENT_BUS.post(new GunShooterFireEvent.Post(
                player, snapshot.gun(), snapshot.fireMode(), snapshot.stateId(), snapshot.slotIndex(),
                snapshot.correlationId(), snapshot.aiming(), snapshot.requestSeed(), snapshot.projectile()));

        // A magazineId of zero or less carries no magazine context, so the shot context is null.
        MinecraftForge.EVENT_BUS.post(new GunShotResolvedEvent(
                player, snapshot.gun(), snapshot.fireMode(), snapshot.stateId(), snapshot.slotIndex(),
                snapshot.correlationId(), snapshot.aiming(), snapshot.requestSeed(),
                snapshot.outcome(), snapshot.hitCount(), snapshot.headshotCount(),
                snapshot.criticalCount(), snapshot.killCount(), snapshot.totalDamage(),
                snapshot.magazineId() <= 0 ? null : new PBEventCombatRules.ShotContext(
                        snapshot.magazineId(), snapshot.shotIndex(), snapshot.repeatIndex(),
                        snapshot.ammoBefore(), snapshot.ammoAfter())));
    }
}
