package org.bridatro.pointblankevents.service;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventCombatRules;

/**
 * Bounded survey of living entities near a player, producing
 * {@link PBEventCombatRules.NearbySnapshot}s.
 */
public enum NearbyEntityService {
    /**
     * No constants: the enum only holds the static scan.
     */
    ;

    /**
     * Upper bound on snapshots gathered per scan.
     */
    public static final int MAX_TRACKED = 64;

    /**
     * Living entities other than {@code player} within {@code radius} of its bounding box, capped at
     * {@link #MAX_TRACKED}. {@link PBEventCombatRules.NearbySnapshot#hostile()} is the
     * {@code instanceof Enemy} classification.
     */
    @NotNull
    public static List<PBEventCombatRules.NearbySnapshot> scan(@NotNull Player player, double radius) {
        // A non-positive radius returns an empty list without querying the world.
        if (radius <= 0.0) {
            return List.of();
        }

        // The search region is an axis-aligned box, so entities near its corners can be farther
        // than radius from the player.
        AABB bounds = player.m_20191_().m_82400_(radius);
        List<LivingEntity> found = player.m_9236_().m_6443_(
                LivingEntity.class,
                bounds,
                candidate -> candidate.m_6084_() && candidate != player
        );
        if (found.isEmpty()) {
            return List.of();
        }

        List<PBEventCombatRules.NearbySnapshot> nearby = new ArrayList<>(Math.min(found.size(), MAX_TRACKED));
        for (LivingEntity entity : found) {
            // Entities past MAX_TRACKED are dropped; which ones are kept depends on the order the
            // world query returns them.
            if (nearby.size() >= MAX_TRACKED) {
                break;
            }
            nearby.add(new PBEventCombatRules.NearbySnapshot(
                    entity.m_6095_(),
                    entity instanceof Enemy,
                    player.m_20280_(entity)
            ));
        }
        // Callers get an unmodifiable list.
        return List.copyOf(nearby);
    }
}
