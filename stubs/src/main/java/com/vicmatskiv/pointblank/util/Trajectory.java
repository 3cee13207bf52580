// Stand-in for PointBlank's Trajectory: steps a projectile's path one tick at a time.
package com.vicmatskiv.pointblank.util;

import net.minecraft.world.phys.Vec3;

public interface Trajectory<T extends Trajectory<T>> {
    void tick();

    Vec3 getDeltaMovement();
}
