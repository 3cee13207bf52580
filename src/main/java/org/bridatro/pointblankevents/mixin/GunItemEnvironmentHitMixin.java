/*
 * Intercepts Point Blank's hit-scan handling before it runs. A block hit on TNT removes the block
 * and spawns primed TNT with a random fuse from config. A hit on an entity that
 * ShootableProjectileService treats as an explosive triggers it, and a hit on a dropped item can
 * destroy the item. These three cases end the shot, abort any ricochet chain and cancel the
 * original method. Every other block or entity hit is reported to EnvironmentInteractionService
 * and then processed normally.
 */
package org.bridatro.pointblankevents.mixin;

import com.vicmatskiv.pointblank.item.GunItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.service.EnvironmentInteractionService;
import org.bridatro.pointblankevents.service.RicochetChainService;
import org.bridatro.pointblankevents.service.ShootableProjectileService;
import org.bridatro.pointblankevents.service.SyncedGameplayConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hitscan environment dispatch: primes shot TNT, detonates shootable explosives and destroys
 * dropped items, handing all other block and entity hits to {@link EnvironmentInteractionService}.
 */
@Mixin(GunItem.class)
public abstract class GunItemEnvironmentHitMixin {

    /**
     * HEAD with cancellation so the special cases can stop the original method entirely.
     */
    @Inject(method = "hitScanTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void onHitScanEnvironmentInteraction(@NotNull Player player,
                                                 ItemStack itemStack,
                                                 int slotIndex,
                                                 int correlationId,
                                                 HitResult hitResult,
                                                 double maxHitScanDistance,
                                                 List<BlockPos> blockPosToDestroy,
                                                 CallbackInfo ci) {
        // A null or missed hit has nothing to act on.
        if (hitResult == null || hitResult.m_6662_() == HitResult.Type.MISS) {
            return;
        }
        Level level = player.m_9236_();

        if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
            BlockHitResult blockHit = (BlockHitResult) hitResult;
            BlockPos pos = blockHit.m_82425_();

            if (PBEventsCombatTuning.shootTntEnabled() && level.m_8055_(pos).m_60713_(Blocks.f_50077_)) {
                // World changes happen only on the server, but the ricochet abort and the
                // cancellation below run on both sides so client and server end the shot the same
                // way.
                if (!level.f_46443_) {
                    level.m_7471_(pos, false);
                    // The primed TNT is centred on the block's x and z at its base y, with the
                    // shooter passed as its owner.
                    PrimedTnt tnt = new PrimedTnt(level,
                            pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, player);
                    tnt.m_32085_((short) pointblankevents$randomFuse(level));
                    level.m_7967_(tnt);
                    if (PBEventsCombatTuning.shootTntPrimeSound()) {
                        level.m_6263_(null,
                                tnt.m_20185_(), tnt.m_20186_(), tnt.m_20189_(),
                                SoundEvents.f_12512_, SoundSource.BLOCKS, 1.0F, 1.0F);
                    }
                }
                RicochetChainService.abortCurrentHit(player, hitResult);
                ci.cancel();
                return;
            }

            // No cancel here: the service is only notified, with the player's eye position as
            // origin, and the original block hit still proceeds.
            EnvironmentInteractionService.onShotHitBlock(level, player.m_146892_(), blockHit, null, player, itemStack);
            return;
        }

        if (hitResult.m_6662_() == HitResult.Type.ENTITY) {
            Entity hitEntity = ((EntityHitResult) hitResult).m_82443_();
            // Explosive entities are triggered on the server with the shooter as cause, and the
            // shot ends there just as in the TNT case.
            if (ShootableProjectileService.isShootableExplosive(hitEntity)) {
                if (!level.f_46443_) {
                    ShootableProjectileService.shoot(hitEntity, player);
                }
                RicochetChainService.abortCurrentHit(player, hitResult);
                ci.cancel();
                return;
            }
            // Shooting a dropped item destroys it, unless fire-resistant items are protected
            // and this one is fire resistant; either way the hit stops here.
            if (SyncedGameplayConfig.envDestroyItems() && hitEntity instanceof ItemEntity itemEntity) {
                if (!level.f_46443_) {
                    if (!SyncedGameplayConfig.envProtectUnburnableItems()
                            || !itemEntity.m_32055_().m_41720_().m_41475_()) {
                        itemEntity.m_146870_();
                    }
                }
                RicochetChainService.abortCurrentHit(player, hitResult);
                ci.cancel();
                return;
            }
            // Other entity hits are reported with the hit location and are not cancelled, so the
            // original method still applies its own entity handling.
            EnvironmentInteractionService.onShotHitEntity(level, hitResult.m_82450_(), null, player, itemStack);
        }
    }

    @Unique
    private static int pointblankevents$randomFuse(@NotNull Level level) {
        int min = PBEventsCombatTuning.shootTntFuseMinTicks();
        int max = PBEventsCombatTuning.shootTntFuseMaxTicks();
        // A configured max at or below min yields min, so min 60 and max 20 gives 60. Otherwise
        // the bound max-min+1 makes both ends reachable, so min 40 and max 80 gives a fuse of 40
        // to 80 ticks.
        if (max <= min) return min;
        return min + level.f_46441_.m_188503_(max - min + 1);
    }
}
