// Stand-in for PointBlank's BiDirectionalInterpolator: a 0..1 progress that runs forward or back over a duration (nanos).
package com.vicmatskiv.pointblank.client;

public class BiDirectionalInterpolator {
    private final long fullDuration;
    private final long duration;
    private boolean forward;
    private long startTime;
    private double startValue;

    public BiDirectionalInterpolator(long duration) {
        this.fullDuration = duration;
        this.duration = duration;
    }

    public void setForward(boolean forward, long now) {
        if (forward != this.forward) {
            startValue = getValue(now);
            startTime = now;
            this.forward = forward;
        }
    }

    public double getValue(long now) {
        double span = duration <= 0 ? 1.0 : (double) (now - startTime) / duration * ((double) duration / fullDuration);
        double value = forward ? startValue + span : startValue - span;
        return Math.max(0.0, Math.min(1.0, value));
    }
}
