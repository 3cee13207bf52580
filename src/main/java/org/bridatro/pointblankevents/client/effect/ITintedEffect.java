package org.bridatro.pointblankevents.client.effect;

import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.util.BulletTint;

/// Effect that carries a {@link BulletTint} stamped on it when the projectile spawns it
public interface ITintedEffect {
    void pointblankevents$setBulletTint(@Nullable BulletTint tint);

    /**
     * Null means no tint yet; ProjectileBulletTint.stamp only stamps effects that return null
     * here.
     */
    @Nullable BulletTint pointblankevents$getBulletTint();
}
