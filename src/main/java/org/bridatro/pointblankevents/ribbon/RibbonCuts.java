/*
 * Computes the cut parameters that split a ribbon interval into quads: evenly spaced points merged
 * in ascending order with every texture tile boundary strictly inside the interval. Boundaries are
 * found in tile space, where tileAt maps t to t * uvTiles + uvStart, and boundaryAt maps them
 * back. quadCount walks the same boundaries without writing, so callers can count quads without a
 * buffer.
 */
package org.bridatro.pointblankevents.ribbon;

import org.jetbrains.annotations.NotNull;

/**
 * 切分网格的"均分 + 补线"算法。
 * <p>
 * 区间先按 subdivisions 均分，再在纹理瓦片边界处补切点，使每片四边形都不跨越瓦片边界。
 * 与某个均分点重合的瓦片边界不再重复切分。
 */
public enum RibbonCuts {
    ;

    /** 切点数组所需的最大容量。 */
    public static final int MAX_POINTS = 131;

    private static final float EPSILON = 1.0E-6F;

    /**
     * 把切点按升序写进 out，返回写入个数。区间几乎为零时只写两端。
     */
    public static int write(float @NotNull [] out, float tStart, float tEnd, int subdivisions,
                            float uvTiles, float uvStart) {
        // A near-empty interval writes two points, i.e. one quad, matching quadCount's early
        // return of 1.
        if (tEnd - tStart <= EPSILON) {
            out[0] = tStart;
            out[1] = tEnd;
            return 2;
        }
        int steps = Math.max(1, subdivisions);
        int lastBoundary = lastBoundaryBefore(tEnd, uvTiles, uvStart);
        int k = 0;
        int boundary = firstBoundaryAfter(tStart, uvTiles, uvStart);
        // Before each uniform point, every pending boundary lying below it is emitted, except
        // those within EPSILON of a uniform point, so no cut appears twice. Example: [0, 1] with 2
        // subdivisions, uvTiles 3 and uvStart 0 writes 0, 1/3, 0.5, 2/3, 1.
        for (int i = 0; i <= steps; i++) {
            float uniform = uniformAt(i, steps, tStart, tEnd);
            while (boundary <= lastBoundary && boundaryAt(boundary, uvTiles, uvStart) < uniform) {
                float line = boundaryAt(boundary, uvTiles, uvStart);
                boundary++;
                if (!coincidesWithUniform(line, steps, tStart, tEnd)) {
                    // out must hold steps + 1 points plus each kept boundary; a shorter array
                    // throws ArrayIndexOutOfBoundsException.
                    out[k++] = line;
                }
            }
            out[k++] = uniform;
        }
        return k;
    }

    /**
     * 四边形个数，与{@link #write}在同一参数下写出的切点一一对应（切点数减一）。
     * 区间几乎为零时为 1。
     */
    public static int quadCount(float tStart, float tEnd, int subdivisions,
                                float uvTiles, float uvStart) {
        if (tEnd - tStart <= EPSILON) {
            return 1;
        }
        int steps = Math.max(1, subdivisions);
        int firstBoundary = firstBoundaryAfter(tStart, uvTiles, uvStart);
        int lastBoundary = lastBoundaryBefore(tEnd, uvTiles, uvStart);
        int count = steps;
        for (int boundary = firstBoundary; boundary <= lastBoundary; boundary++) {
            if (!coincidesWithUniform(boundaryAt(boundary, uvTiles, uvStart), steps, tStart, tEnd)) {
                count++;
            }
        }
        return count;
    }

    /** 参数位置的 UV 瓦值。 */
    public static float tileAt(float t, float uvTiles, float uvStart) {
        return t * uvTiles + uvStart;
    }

    /** 严格大于该瓦值的最小整数瓦号。 */
    private static int firstBoundaryAfter(float t, float uvTiles, float uvStart) {
        // Adding EPSILON treats a tile value on or just under an integer as sitting on it: tile
        // 1.0 yields boundary 2, not 1.
        return (int) Math.floor(tileAt(t, uvTiles, uvStart) + EPSILON) + 1;
    }

    /** 严格小于该瓦值的最大整数瓦号。 */
    private static int lastBoundaryBefore(float t, float uvTiles, float uvStart) {
        // Subtracting EPSILON mirrors the rule at the other end: tile 3.0 yields boundary 2.
        return (int) Math.ceil(tileAt(t, uvTiles, uvStart) - EPSILON) - 1;
    }

    /** 瓦号反解回参数。 */
    private static float boundaryAt(int index, float uvTiles, float uvStart) {
        return (index - uvStart) / uvTiles;
    }

    private static float uniformAt(int i, int steps, float tStart, float tEnd) {
        // The last index returns tEnd exactly, so float rounding cannot leave the final cut short
        // of the interval end.
        return i >= steps ? tEnd : tStart + (tEnd - tStart) * i / steps;
    }

    private static boolean coincidesWithUniform(float t, int steps, float tStart, float tEnd) {
        float span = tEnd - tStart;
        float scaled = (t - tStart) / span * steps;
        // Rounds the boundary's position in step units to the nearest uniform index and tests only
        // that one point against EPSILON.
        int nearest = Math.round(scaled);
        return nearest >= 0 && nearest <= steps
                && Math.abs(uniformAt(nearest, steps, tStart, tEnd) - t) <= EPSILON;
    }
}
