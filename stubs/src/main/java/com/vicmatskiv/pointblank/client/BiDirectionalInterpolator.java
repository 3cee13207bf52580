// Stand-in for PointBlank's BiDirectionalInterpolator: an aiming interpolator with its full and current durations (nanos).
package com.vicmatskiv.pointblank.client;

public class BiDirectionalInterpolator {
    private final long fullDuration;
    private final long duration;

    public BiDirectionalInterpolator(long duration) {
        this.fullDuration = duration;
        this.duration = duration;
    }
}
