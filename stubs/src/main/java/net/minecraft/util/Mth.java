// Stand-in for Minecraft's Mth: clamping, lerp, floor and trigonometry helpers.
package net.minecraft.util;

/**
 * Sine, cosine and atan2 here call java.lang.Math exactly; Minecraft uses lookup-table
 * approximations, so results differ slightly.
 */
public final class Mth {
    private Mth() {
    }

    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    public static int m_14143_(float value) {
        return (int) Math.floor(value);
    }

    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }
}
