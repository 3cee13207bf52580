/*
 * Spawns extra projectiles on the server after a gun shot, from two places. After a hit-scan
 * resolves against something other than a miss, a chance roll may spawn bonus projectiles from the
 * impact point, and the player is sent the number spawned. When a client projectile request is
 * about to add its entity, a similar roll spawns bonus projectiles at the tracked hit position or
 * at the requested spawn point. Both paths take count and chance from BonusBulletPolicy, build
 * entities through ProjectileBonusService with this class's launcher and debug logger, and add
 * them to the shooter's level.
 */
package org.bridatro.pointblankevents.mixin.gun;

import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.entity.ProjectileLike;
import com.vicmatskiv.pointblank.item.AmmoItem;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.network.PBEventsNetwork;
import org.bridatro.pointblankevents.service.AmmoAdjustmentDisplay;
import org.bridatro.pointblankevents.service.BonusBulletPolicy;
import org.bridatro.pointblankevents.service.ProjectileBonusService;
import org.bridatro.pointblankevents.util.HitLocationTracker;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GunItem.class)
public abstract class GunItemBonusProjectileMixin {
    @Unique
    private static final Logger POINTBLANKEVENTS$LOGGER = LogUtils.getLogger();

    /**
     * Mixin shadow of GunItem's private method; calls go to the target's own implementation, so
     * this body never runs. It supplies the ammo item used as the bonus projectile.
     */
    @Shadow(remap = false)
    private AmmoItem getFirstCompatibleProjectile(ItemStack gunStack, FireModeInstance fireModeInstance) {
        throw new AssertionError();
    }

    /**
     * Shadow of GunItem's private inaccuracy calculation, used by the launcher for launches along
     * the look direction.
     */
    @Shadow(remap = false)
    private double adjustInaccuracy(Player player, ItemStack itemStack, boolean isAiming) {
        throw new AssertionError();
    }

    @Inject(method = "hitScanTarget", at = @At("RETURN"), remap = false)
    private void onHitScanTargetBonusProjectile(
            @NotNull Player player,
            @NotNull ItemStack itemStack,
            int slotIndex,
            int correlationId,
            @NotNull HitResult hitResult,
            double maxHitScanDistance,
            List<BlockPos> blockPosToDestroy,
            CallbackInfo ci) {
        // Exits when the level's f_46443_ flag is set, when the hit type is MISS, or when the
        // player is not a ServerPlayer; the pattern binds serverPlayer for the rest of the method.
        if (player.m_9236_().f_46443_ || hitResult.m_6662_() == HitResult.Type.MISS || !(player instanceof ServerPlayer serverPlayer)) return;
        Vec3 bouncePosition = hitResult.m_82450_();
        if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
            BlockHitResult blockHit = (BlockHitResult) hitResult;
            // For block hits, the start point is moved by 0.05 times the vector built from the
            // hit's face, so it sits just off the surface; a face vector of (0,1,0) with a hit at
            // y=64.0 gives y=64.05.
            bouncePosition = bouncePosition.m_82549_(Vec3.m_82528_(blockHit.m_82434_().m_122436_()).m_82490_(0.05));
        }
        FireModeInstance fm = GunItem.getFireModeInstance(itemStack);
        AmmoItem projectileItem = this.getFirstCompatibleProjectile(itemStack, fm);
        int count = BonusBulletPolicy.resolveBonusBulletCount(serverPlayer, itemStack);
        // Here count is checked before chance, the reverse of the projectile path; a zero count or
        // a missing ammo item ends the hook before any random value is drawn.
        if (count <= 0 || projectileItem == null) return;
        float chance = BonusBulletPolicy.resolveBonusBulletChance(serverPlayer, itemStack);
        // The roll from the player's m_217043_ source must come in below chance; with chance 0.25,
        // a roll of 0.30 stops here and a roll of 0.10 goes on to spawn.
        if (chance <= 0.0f || serverPlayer.m_217043_().m_188501_() >= chance) return;
        // Target id -1 makes the launcher's entity-assist test fail, so these projectiles always
        // launch along the look direction, with inaccuracy computed with isAiming false.
        List<Entity> spawns = ProjectileBonusService.createBonusProjectiles(
                serverPlayer,
                itemStack,
                projectileItem,
                bouncePosition,
                false,
                -1,
                count,
                this::pointblankevents$launchBonusProjectile,
                GunItemBonusProjectileMixin::pointblankevents$debugProjectile);
        for (Entity spawn : spawns) {
            serverPlayer.m_284548_().m_7967_(spawn);
        }
        if (!spawns.isEmpty()) {
            // Only this path sends the BONUS ammo adjustment, carrying the number of spawned
            // entities; the projectile path adds its spawns without sending one.
            PBEventsNetwork.sendAmmoAdjustment(serverPlayer, AmmoAdjustmentDisplay.Kind.BONUS, spawns.size(), 0, 0);
        }
    }

    /**
     * Allows extra bonus bullets on client projectile fire requests.
     */
    @Inject(
            method = "handleClientProjectileFireRequest",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z")
    )
    private void onProjectileFireRequestBonus(
            @NotNull ServerPlayer player,
            FireModeInstance fireModeInstance,
            UUID stateId,
            int slotIndex,
            int correlationId,
            boolean isAiming,
            double spawnPositionX,
            double spawnPositionY,
            double spawnPositionZ,
            double spawnDirectionX,
            double spawnDirectionY,
            double spawnDirectionZ,
            int targetEntityId,
            long requestSeed,
            CallbackInfo ci) {
        // Runs before each addFreshEntity call in the original handler. The gun is read again from
        // the requested slot, and every early exit logs its reason through the debug logger.
        ItemStack gun = player.m_150109_().m_8020_(slotIndex);
        float chance = BonusBulletPolicy.resolveBonusBulletChance(player, gun);
        if (chance <= 0.0f) {
            pointblankevents$debugProjectile(player, "bonus-skip: chance<=0");
            return;
        }
        int count = BonusBulletPolicy.resolveBonusBulletCount(player, gun);
        if (count <= 0) {
            pointblankevents$debugProjectile(player, "bonus-skip: bonusCount<=0");
            return;
        }
        float roll = player.m_217043_().m_188501_();
        if (roll >= chance) {
            // The message shows both values to three decimals, for example roll=0.412
            // chance=0.250.
            pointblankevents$debugProjectile(player, "bonus-miss: roll=" + String.format("%.3f", roll) + " chance=" + String.format("%.3f", chance));
            return;
        }
        // Prefer the tracked hit position, falling back to the requested spawn position
        Vec3 realHitPos = HitLocationTracker.peek();
        // A null tracked position falls back to the spawn coordinates the request carried.
        Vec3 spawnPosition = realHitPos != null ? realHitPos : new Vec3(spawnPositionX, spawnPositionY, spawnPositionZ);
        AmmoItem projectileItem = this.getFirstCompatibleProjectile(gun, fireModeInstance);
        if (projectileItem == null) {
            pointblankevents$debugProjectile(player, "bonus-skip: no compatible projectile item");
            return;
        }
        List<Entity> spawns = ProjectileBonusService.createBonusProjectiles(
                player,
                gun,
                projectileItem,
                spawnPosition,
                isAiming,
                targetEntityId,
                count,
                this::pointblankevents$launchBonusProjectile,
                GunItemBonusProjectileMixin::pointblankevents$debugProjectile);
        // Spawns are added to the level with no ammo adjustment message, unlike in the hit-scan
        // path.
        ServerLevel level = player.m_284548_();
        for (Entity spawn : spawns) {
            level.m_7967_(spawn);
        }
    }

    @Unique
    private void pointblankevents$launchBonusProjectile(
            @NotNull ProjectileLike projectileLike,
            @NotNull ServerPlayer player,
            ItemStack gun,
            int targetEntityId,
            boolean isAiming,
            boolean allowEntityAssist) {
        // Entity assist needs both the flag and a non-negative target id; if the id finds no
        // entity in the level, the projectile falls through to a normal look-direction launch.
        if (allowEntityAssist && targetEntityId >= 0) {
            Entity targetEntity = player.m_284548_().m_6815_(targetEntityId);
            if (targetEntity != null) {
                // The aim point is built from the target's m_20185_, m_20188_ and m_20189_ values
                // and wrapped in an EntityHitResult for launchAtTargetEntity.
                Vec3 targetEyes = new Vec3(targetEntity.m_20185_(), targetEntity.m_20188_(), targetEntity.m_20189_());
                EntityHitResult centerHit = new EntityHitResult(targetEntity, targetEyes);
                projectileLike.launchAtTargetEntity(player, centerHit, targetEntity);
                return;
            }
        }
        double gunInaccuracy = this.adjustInaccuracy(player, gun, isAiming);
        // Each call draws a new seed from the player's random source, so each bonus projectile's
        // spread is seeded separately.
        long randomSeed = player.m_217043_().m_188505_();
        projectileLike.launchAtLookTarget(player, gunInaccuracy, randomSeed);
    }

    @Unique
    private static void pointblankevents$debugProjectile(@NotNull ServerPlayer player, String message) {
        // Messages reach the log only while this tuning flag is on; the message strings themselves
        // are still built by the callers.
        if (PBEventsCombatTuning.debugBonusProjectilesLog()) {
            POINTBLANKEVENTS$LOGGER.info("[PBEvents][projectile-bonus] {} {}", player.m_7755_().getString(), message);
        }
    }
}
