// Stand-in for PointBlank's SegmentsProviders: where along a shot's path a tracer's visible segment lies over time.
package com.vicmatskiv.pointblank.client;

public final class SegmentsProviders {
    private SegmentsProviders() {
    }

    public interface SegmentsProvider {
        /** Start and end distance of the visible segment, {@code seconds} after launch, on a path of {@code distance}. */
        float[] getSegment(float distance, float seconds);
    }

    public static class MovingSegmentsProvider implements SegmentsProvider {
        private final float speedBlocksPerSecond;
        private final float acceleration;
        private final float minSegmentLength;
        private final float maxSegmentLength;

        public MovingSegmentsProvider(float speedBlocksPerSecond, float acceleration, float minSegmentLength,
                                      float maxSegmentLength) {
            this.speedBlocksPerSecond = speedBlocksPerSecond;
            this.acceleration = acceleration;
            this.minSegmentLength = minSegmentLength;
            this.maxSegmentLength = maxSegmentLength;
        }

        @Override
        public float[] getSegment(float distance, float seconds) {
            float head = Math.min(distance, speedBlocksPerSecond * seconds + 0.5F * acceleration * seconds * seconds);
            float length = Math.max(minSegmentLength, Math.min(maxSegmentLength, head));
            return new float[] {Math.max(0.0F, head - length), head};
        }
    }

    public static class StaticBeamSegmentsProvider implements SegmentsProvider {
        @Override
        public float[] getSegment(float distance, float seconds) {
            return new float[] {0.0F, distance};
        }
    }

    public static class SingleSegmentProvider implements SegmentsProvider {
        @Override
        public float[] getSegment(float distance, float seconds) {
            return new float[] {0.0F, distance};
        }
    }
}
