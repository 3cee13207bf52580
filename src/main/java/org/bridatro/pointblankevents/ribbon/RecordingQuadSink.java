/*
 * Captures every vertex written through QuadSink into a list, in call order, so emitted geometry
 * can be inspected afterwards. Quads are read back as consecutive runs of four vertices: corner
 * maps (quad, corner) to index quad * 4 + corner, and normal and area are built on corner. Nothing
 * forces calls to arrive in whole quads; isWellFormed reports whether they did, and clear resets
 * the recorder for reuse.
 */
package org.bridatro.pointblankevents.ribbon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class RecordingQuadSink implements QuadSink {

    public record Vertex(@NotNull Vec3 position, float u, float v,
                         float red, float green, float blue, float alpha, int light) {
    }

    private final List<Vertex> vertices = new ArrayList<>();

    @Override
    public void vertex(double x, double y, double z, float u, float v,
                       float red, float green, float blue, float alpha, int light) {
        vertices.add(new Vertex(new Vec3(x, y, z), u, v, red, green, blue, alpha, light));
    }

    public int vertexCount() {
        return vertices.size();
    }

    public int quadCount() {
        // Integer division drops a trailing partial quad, e.g. 10 recorded vertices count as 2
        // quads.
        return vertices.size() / 4;
    }

    /* ---------- 几何查询 ---------- */

    public boolean isWellFormed() {
        return vertices.size() % 4 == 0;
    }

    @NotNull
    public Vertex vertex(int index) {
        return vertices.get(index);
    }

    @NotNull
    public Vertex corner(int quad, int corner) {
        // corner is expected in 0..3; other values reach into neighbouring quads, and an index
        // past the list end throws IndexOutOfBoundsException.
        return vertices.get(quad * 4 + corner);
    }

    /**
     * 面法线：前三个角点构成的两条边的叉积，归一化。零面积时返回零向量。
     */
    @NotNull
    public Vec3 normal(int quad) {
        Vec3 a = corner(quad, 0).position();
        Vec3 b = corner(quad, 1).position();
        Vec3 c = corner(quad, 2).position();
        Vec3 cross = b.m_82546_(a).m_82537_(c.m_82546_(a));
        // Below 1.0E-12 the quad is treated as collapsed, and Vec3.f_82478_ is returned instead of
        // calling m_82541_.
        return cross.m_82556_() < 1.0E-12 ? Vec3.f_82478_ : cross.m_82541_();
    }

    /**
     * 凸四边形面积 （两个三角形之和，四个顶点按顺序给出）。
     */
    public double area(int quad) {
        Vec3 a = corner(quad, 0).position();
        Vec3 b = corner(quad, 1).position();
        Vec3 c = corner(quad, 2).position();
        Vec3 d = corner(quad, 3).position();
        // Splits the quad along the a–c diagonal into triangles (a, b, c) and (a, c, d) and halves
        // the sum of their two terms.
        return 0.5 * (b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82553_()
                + c.m_82546_(a).m_82537_(d.m_82546_(a)).m_82553_());
    }

    public boolean isEmpty() {
        return vertices.isEmpty();
    }

    public void clear() {
        vertices.clear();
    }

    @NotNull
    public List<Vertex> vertices() {
        // Returns an unmodifiable snapshot, so later vertex calls or clear do not change a list
        // already handed out.
        return List.copyOf(vertices);
    }
}
