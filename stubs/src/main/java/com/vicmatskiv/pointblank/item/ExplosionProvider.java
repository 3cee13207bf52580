// Stand-in for PointBlank's ExplosionProvider: an item that may carry an explosion.
package com.vicmatskiv.pointblank.item;

public interface ExplosionProvider {
    ExplosionDescriptor getExplosion();

    record ExplosionDescriptor(float power, boolean fire) {
    }
}
