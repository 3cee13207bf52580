/*
 * Builds extra projectiles for a server player's shot without spawning them.
 * createBonusProjectiles calls createBonusProjectile once per requested bonus. Each projectile is
 * made from the ammo item, attached to the gun context, tagged and given the player as owner. It
 * is then launched through the caller's launcher, placed back at the reference position and
 * optionally re-aimed at a target. Results that are not entities are logged and dropped, so the
 * returned list may hold fewer than bonusCount entries and is empty when bonusCount is zero or
 * negative.
 */
package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.entity.ProjectileLike;
import com.vicmatskiv.pointblank.entity.SlowProjectile;
import com.vicmatskiv.pointblank.item.AmmoItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;

/**
 * No constants, so the enum only holds static members and has no instances.
 */
public enum ProjectileBonusService {
    ;

    @NotNull
    public static List<Entity> createBonusProjectiles(
        @NotNull ServerPlayer player,
        ItemStack gun,
        @NotNull AmmoItem projectileItem,
        @NotNull Vec3 referencePosition,
        boolean isAiming,
        int targetEntityId,
        int bonusCount,
        @NotNull BonusProjectileLauncher launcher,
        @NotNull BonusProjectileDebug debug
    ) {
        // The caller receives this list and is left to spawn its entities.
        List<Entity> pendingBonusSpawns = new ArrayList<>();
        for (int i = 0; i < bonusCount; i++) {
            Entity bonus = createBonusProjectile(
                player,
                gun,
                projectileItem,
                referencePosition,
                isAiming,
                targetEntityId,
                launcher,
                debug
            );
            if (bonus != null) {
                pendingBonusSpawns.add(bonus);
            }
        }
        return pendingBonusSpawns;
    }

    @Nullable
    private static Entity createBonusProjectile(
        @NotNull ServerPlayer player,
        ItemStack gun,
        @NotNull AmmoItem projectileItem,
        @NotNull Vec3 referencePosition,
        boolean isAiming,
        int targetEntityId,
        @NotNull BonusProjectileLauncher launcher,
        @NotNull BonusProjectileDebug debug
    ) {
        // The ammo item creates the projectile at the reference position.
        ProjectileLike bonusLike = projectileItem.createProjectile(
            player,
            referencePosition.f_82479_,
            referencePosition.f_82480_,
            referencePosition.f_82481_
        );

        if (bonusLike instanceof Entity bonusEntity) {
            GunProjectileContextService.attach(bonusLike, player, gun);
            // Marks the entity with a fixed tag for bonus projectiles.
            bonusEntity.m_20049_("pbevents_bonus_projectile");

            if (bonusEntity instanceof Projectile bonusProjectile) {
                bonusProjectile.m_5602_(player);
            }

            // The final flag is true for every projectile except a SlowProjectile.
            launcher.launch(bonusLike, player, gun, targetEntityId, isAiming, !(bonusEntity instanceof SlowProjectile));

            // Place at the reference position and, if a target is known, aim straight at its center
            // while keeping the launch speed.
            bonusEntity.m_6034_(referencePosition.f_82479_, referencePosition.f_82480_, referencePosition.f_82481_);
            // Placing again after the launch puts the projectile back at the reference point;
            // re-aiming keeps the speed, e.g. velocity length 3 with the target straight along +Z
            // becomes (0, 0, 3).
            if (targetEntityId >= 0) {
                Entity target = player.m_284548_().m_6815_(targetEntityId);
                if (target != null) {
                    Vec3 targetCenter = target.m_20191_().m_82399_();
                    Vec3 newDirection = targetCenter.m_82546_(referencePosition).m_82541_();
                    double speed = bonusEntity.m_20184_().m_82553_();
                    bonusEntity.m_20256_(newDirection.m_82490_(speed));
                }
            }

            // Glowing is only a debug aid, switched by configuration.
            if (PBEventsCombatTuning.debugBonusProjectilesGlowing()) {
                bonusEntity.m_146915_(true);
            }
            bonusEntity.f_19864_ = true;
            return bonusEntity;
        }

        // Reached when the ammo item returns a projectile-like object that is not an entity, so it
        // cannot be positioned or spawned.
        debug.log(player, "bonus-fail: projectile-like is not an entity");
        return null;
    }

    /**
     * Caller-supplied launch step; it receives whether the projectile is not a SlowProjectile.
     */
    @FunctionalInterface
    public interface BonusProjectileLauncher {
        void launch(
            ProjectileLike projectile,
            ServerPlayer player,
            ItemStack gun,
            int targetEntityId,
            boolean isAiming,
            boolean isNotSlowProjectile
        );
    }

    /**
     * Caller-supplied sink for bonus-projectile failure messages.
     */
    @FunctionalInterface
    public interface BonusProjectileDebug {
        void log(ServerPlayer player, String message);
    }
}
