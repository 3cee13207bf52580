// Stand-in for PointBlank's DirectAttackTrajectory: per-tick steps of a straight flight pulled down by gravity.
package com.vicmatskiv.pointblank.util;

import net.minecraft.world.phys.Vec3;

public class DirectAttackTrajectory implements Trajectory<DirectAttackTrajectory> {
    private Vec3 velocity;
    private final double gravity;
    private Vec3 deltaMovement;

    public DirectAttackTrajectory(Vec3 startPosition, Vec3 velocity, double gravity) {
        this.velocity = velocity;
        this.gravity = gravity;
        this.deltaMovement = velocity;
    }

    @Override
    public void tick() {
        deltaMovement = velocity;
        velocity = velocity.m_82520_(0.0, -gravity, 0.0);
    }

    @Override
    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }
}
