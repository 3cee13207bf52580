// Stand-in for PointBlank's Interpolators: value providers used by effects.
package com.vicmatskiv.pointblank.util;

public final class Interpolators {
    private Interpolators() {
    }

    @FunctionalInterface
    public interface FloatProvider {
        float getValue();
    }
}
