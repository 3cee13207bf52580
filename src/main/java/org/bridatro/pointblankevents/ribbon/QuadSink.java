package org.bridatro.pointblankevents.ribbon;

/**
 * 缎带几何的顶点输出边界。
 */
@FunctionalInterface
public interface QuadSink {

    /**
     * 按顺序写入一个顶点，每四个顶点组成一个四边形。
     */
    void vertex(double x, double y, double z, float u, float v, float red, float green, float blue, float alpha, int light);
}
