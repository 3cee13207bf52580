/*
 * A segment between two points that gives its squared length and a direction. A near-zero
 * difference yields a constant vector.
 */
package org.bridatro.pointblankevents.trace;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record TraceSegment(Vec3 start, Vec3 end) {

    public double lengthSqr() {
        return start.m_82557_(end);
    }

    @NotNull
    public Vec3 direction() {
        var delta = end.m_82546_(start);
        return delta.m_82556_() > 1.0E-6D ? delta.m_82541_() : Vec3.f_82478_;
    }
}
