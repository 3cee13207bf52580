package org.bridatro.pointblankevents.service;

import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

/**
 * Implemented by projectiles that can try to ricochet off a block they hit.
 */
public interface PhysicalProjectileBounce {

    /**
     * Returns whether a ricochet off this block hit took place.
     */
    boolean pointblankevents$tryBounce(@NotNull BlockHitResult hitResult);
}
