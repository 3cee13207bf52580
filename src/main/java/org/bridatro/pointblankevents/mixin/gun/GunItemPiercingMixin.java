package org.bridatro.pointblankevents.mixin.gun;

import com.vicmatskiv.pointblank.item.GunItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.config.PBEventsConfig;
import org.bridatro.pointblankevents.service.PiercingHitscanService;
import org.bridatro.pointblankevents.service.RicochetChainService;
import org.bridatro.pointblankevents.service.ShotContinuationEngine;
import org.bridatro.pointblankevents.util.HitDirectionTracker;
import org.bridatro.pointblankevents.util.HitLocationTracker;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks Pointblank's hit-scan so each hit can spawn follow-up shots. Those follow-ups call
 * hitScanTarget again, re-entering both injects below as nested calls.
 */
@Mixin(value = GunItem.class)
public abstract class GunItemPiercingMixin {

    /**
     * Pointblank's hit-scan handler, used to trace follow-up shots from a hit.
     */
    @Shadow(remap = false)
    private void hitScanTarget(Player player, ItemStack itemStack, int slotIndex, int correlationId, HitResult hitResult,
                               double maxHitScanDistance, List<BlockPos> blockPosToDestroy) {
        // Never runs; Mixin binds calls to the real GunItem method.
        throw new AssertionError();
    }

    @Inject(method = "hitScanTarget", at = @At("HEAD"), remap = false)
    private void onHitScanTargetHead(
            @NotNull Player player,
            ItemStack itemStack,
            int slotIndex,
            int correlationId,
            @Nullable HitResult hitResult,
            double maxHitScanDistance,
            List<BlockPos> blockPosToDestroy,
            CallbackInfo ci
    ) {
        // Runs for every call, including null and miss results, so the matching call in the RETURN
        // handler always has a registration to balance.
        RicochetChainService.onHitScanTargetHead(player, itemStack, slotIndex, correlationId, hitResult, maxHitScanDistance);
        if (hitResult != null && hitResult.m_6662_() != HitResult.Type.MISS) {
            // Only real hits are pushed. The RETURN handler pops under the same condition, which
            // keeps the location stack balanced.
            HitLocationTracker.push(hitResult.m_82450_());
        }
    }

    @Inject(method = "hitScanTarget", at = @At("RETURN"), remap = false)
    private void onHitScanTargetReturn(
            @NotNull Player player,
            ItemStack itemStack,
            int slotIndex,
            int correlationId,
            @Nullable HitResult hitResult,
            double maxHitScanDistance,
            List<BlockPos> blockPosToDestroy,
            CallbackInfo ci
    ) {
        if (hitResult != null && hitResult.m_6662_() != HitResult.Type.MISS) {
            // Queue follow-ups via the stage-inherited enqueue so they run after the
            // current hit has fully returned.
            ShotContinuationEngine.enqueueStageInherited(() ->
                    pointblankevents$scheduleFollowUps(player, itemStack, slotIndex, correlationId, hitResult,
                            maxHitScanDistance, blockPosToDestroy));
        }

        // Only the root hit (not a recursive follow-up) drains the queue. The shot-scoped
        // state is cleared in a finally so it is released even if a handler throws.
        boolean rootHit = !RicochetChainService.isRecursiveFollowUp();
        // rootHit is read before this and before draining, so the cleanup below depends on this
        // call and not on state the follow-ups leave behind.
        ShotContinuationEngine.finishHit();
        try {
            if (rootHit) {
                // Queued follow-ups call hitScanTarget again, but those nested calls only enqueue.
                // The root call runs every stage of the chain here.
                ShotContinuationEngine.drain();
            }
        } finally {
            if (rootHit) {
                // Follow-ups share this shot state, so only the root clears it, once the whole
                // chain has run.
                PiercingHitscanService.clearShotState();
                HitDirectionTracker.clear();
            }
            // Balances the HEAD-inject registration for this hit.
            RicochetChainService.onHitScanTargetReturn(player);
            // Same condition as the HEAD push; changing one without the other unbalances
            // HitLocationTracker.
            if (hitResult != null && hitResult.m_6662_() != HitResult.Type.MISS) {
                HitLocationTracker.pop();
            }
            if (rootHit) {
                // Ends the shot last, after every tracker is released.
                ShotContinuationEngine.finishShot();
            }
        }
    }

    /**
     * Schedules the follow-up shots (piercing, wallbang, ricochet) for a hit. Runs after
     * {@code hitScanTarget} has fully returned for the current hit.
     */
    @Unique
    private void pointblankevents$scheduleFollowUps(
            @NotNull Player player,
            ItemStack itemStack,
            int slotIndex,
            int correlationId,
            @NotNull HitResult hitResult,
            double maxHitScanDistance,
            List<BlockPos> blockPosToDestroy
    ) {
        // Entity hits always get both continuations. Wallbang/ricochet exclusivity applies only to
        // block hits.
        if (hitResult.m_6662_() == HitResult.Type.ENTITY) {
            PiercingHitscanService.continueAfterEntityHit(player, itemStack, slotIndex, correlationId,
                    hitResult, maxHitScanDistance, blockPosToDestroy, this::hitScanTarget);
            // Ricochet/chain runs as a separate queued stage after the entity continuation.
            ShotContinuationEngine.enqueueStageInherited(() ->
                    RicochetChainService.continueRicochetAndChain(player, itemStack, slotIndex, correlationId,
                            hitResult, maxHitScanDistance, blockPosToDestroy, this::hitScanTarget));
            return;
        }
        // Misses and any other hit type produce no follow-ups.
        if (hitResult.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }

        // When mutually exclusive, only one of wallbang/ricochet fires on a block hit;
        // the priority decides which one is tried first.
        boolean exclusive = PBEventsCombatTuning.wallbangRicochetMutuallyExclusive();
        PBEventsConfig.WallbangRicochetPriority priority =
                PBEventsCombatTuning.wallbangRicochetPriority();

        // Any priority other than WALLBANG takes the ricochet-first branch.
        if (priority == PBEventsConfig.WallbangRicochetPriority.WALLBANG) {
            // Wallbang leads; ricochet is skipped when exclusive and wallbang fired.
            boolean wallbangTriggered = PiercingHitscanService.continueAfterBlockHit(player, itemStack, slotIndex, correlationId,
                    hitResult, maxHitScanDistance, blockPosToDestroy, this::hitScanTarget);
            // The leading continuation runs immediately because its result decides whether the
            // other one is queued at all.
            if (!exclusive || !wallbangTriggered) {
                ShotContinuationEngine.enqueueStageInherited(() ->
                        RicochetChainService.continueRicochetAndChain(player, itemStack, slotIndex, correlationId,
                                hitResult, maxHitScanDistance, blockPosToDestroy, this::hitScanTarget));
            }
        } else {
            // Ricochet leads; wallbang is skipped when exclusive and ricochet fired.
            boolean ricochetTriggered = RicochetChainService.continueRicochetAndChain(player, itemStack, slotIndex, correlationId,
                    hitResult, maxHitScanDistance, blockPosToDestroy, this::hitScanTarget);
            if (!exclusive || !ricochetTriggered) {
                ShotContinuationEngine.enqueueStageInherited(() ->
                        PiercingHitscanService.continueAfterBlockHit(player, itemStack, slotIndex, correlationId,
                                hitResult, maxHitScanDistance, blockPosToDestroy, this::hitScanTarget));
            }
        }
    }

    /**
     * Suppresses packets sent from {@code hitScanTarget} during recursive follow-up shots.
     */
    @Redirect(
            method = "hitScanTarget",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraftforge/network/simple/SimpleChannel;send(Lnet/minecraftforge/network/PacketDistributor$PacketTarget;Ljava/lang/Object;)V"
            ),
            remap = false
    )
    private void cancelRicochetTracerPacket(@NotNull SimpleChannel channel, PacketDistributor.PacketTarget target, Object packet) {
        // Every send inside a nested follow-up is dropped, not only tracers. The root hit's
        // packets go out unchanged.
        if (RicochetChainService.isRecursiveFollowUp()) {
            return;
        }
        channel.send(target, packet);
    }
}
