package org.bridatro.pointblankevents.client.effect;

import net.minecraft.world.phys.Vec3;

/// Effect that can take a secondary ricochet tracer segment between two world points
@FunctionalInterface
public interface IRicochetAttachedEffect {
    /**
     * Receives both end points of the secondary segment in world coordinates.
     */
    void pointblankevents$setRicochetTrace(Vec3 from, Vec3 to);
}
