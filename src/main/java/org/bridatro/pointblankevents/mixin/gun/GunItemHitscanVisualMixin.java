/*
 * Takes over client hitscan acquisition by injecting at the head of acquireHitScan and then
 * cancelling it. The private base distance is scaled by GunStatModifierService's range multiplier.
 * The crosshair scan then runs through HitScan.getObjectsInCrosshair with the gun's own block
 * predicates, and each resulting hit is fed to the client state. Because the cancel is
 * unconditional, the original method body never runs. Any later change in that body therefore has
 * no effect here.
 */
package org.bridatro.pointblankevents.mixin.gun;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.GunItem;
import com.vicmatskiv.pointblank.util.HitScan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Point Blank's client hitscan acquisition with one that applies PBEvent's range multiplier.
 */
@Mixin(value = GunItem.class)
public abstract class GunItemHitscanVisualMixin {

    /**
     * Shadow stubs bind to GunItem's private methods of the same signature; the stub bodies are
     * never run once the mixin is applied.
     */
    @Shadow(remap = false)
    private double getMaxClientShootingDistance(final ItemStack itemStack, final GunClientState clientState) {
        // Reached only if the stub itself were executed, meaning the shadow failed to bind.
        throw new AssertionError();
    }

    /**
     * Supplies the same block-destroy predicate that the original acquisition would use.
     */
    @Shadow(remap = false)
    private Predicate<Block> getDestroyBlockByHitScanPredicate() {
        throw new AssertionError();
    }

    /**
     * Supplies the original pass-through predicate, so blocks that normally let hitscan through
     * still do.
     */
    @Shadow(remap = false)
    private Predicate<Block> getPassThroughBlocksByHitScanPredicate() {
        throw new AssertionError();
    }

    /**
     * Computes the crosshair hits with the range-adjusted maximum distance, feeds each one to the
     * client state and cancels the original acquisition.
     */
    @Inject(
            method = "acquireHitScan",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void forceClientHitScanVisuals(
            @NotNull final Player player,
            final ItemStack itemStack,
            @NotNull final GunClientState gunClientState,
            final int shotCount,
            final long hitResultSeed,
            final double adjustedInaccuracy,
            @NotNull final CallbackInfo ci) {

        // The unmodified client distance is scaled, so the range multiplier applies relative to
        // the gun's own limit.
        final double maxDistance = GunStatModifierService.applyRangeMultiplier(
                getMaxClientShootingDistance(itemStack, gunClientState), player, itemStack);
        final List<BlockPos> blockPosToDestroy = new ArrayList<>();
        // shotCount, adjustedInaccuracy and hitResultSeed pass through unchanged, so the seeded
        // spread of the request is preserved.
        final List<HitResult> hitResults = HitScan.getObjectsInCrosshair(
                player,
                player.m_146892_(),
                player.m_20252_(0.0F),
                1f,
                maxDistance,
                shotCount,
                adjustedInaccuracy,
                hitResultSeed,
                getDestroyBlockByHitScanPredicate(),
                getPassThroughBlocksByHitScanPredicate(),
                blockPosToDestroy);

        // One acquireHitScan call per hit, in list order; an empty result makes no calls.
        for (final HitResult hitResult : hitResults) {
            gunClientState.acquireHitScan(player, itemStack, hitResult);
        }
        // Cancels on every path, so the replaced acquisition never runs a second time.
        ci.cancel();
    }
}
