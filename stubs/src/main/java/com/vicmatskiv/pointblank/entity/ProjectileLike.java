// Stand-in for PointBlank's ProjectileLike: a launched entity that can be aimed and carries client effects.
package com.vicmatskiv.pointblank.entity;

import com.vicmatskiv.pointblank.client.effect.Effect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;

import java.util.List;

public interface ProjectileLike {
    List<Effect> getActiveAttachedEffects();

    void launchAtLookTarget(LivingEntity player, double inaccuracy, long seed);

    void launchAtTargetEntity(LivingEntity player, HitResult hitResult, Entity targetEntity);
}
