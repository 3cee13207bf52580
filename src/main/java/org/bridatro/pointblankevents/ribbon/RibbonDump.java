package org.bridatro.pointblankevents.ribbon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Writes captured ribbon geometry out as files.
 *
 * <p>A dump is the captured quad buffer, written either in world space as
 * {@linkplain #writeObj OBJ} or projected through a pose as {@linkplain #writeSvg SVG}.</p>
 *
 * <p>Both writers consume a {@link RecordingQuadSink}, so the dump holds exactly the vertices that
 * were emitted.</p>
 */
public enum RibbonDump {
    /**
     * No constants: the enum only holds static writers and can never be instantiated.
     */
    ;

    /**
     * Forward depth, in world units, at or below which a corner counts as behind the eye. This
     * keeps the perspective divide away from zero and negative depths.
     */
    private static final double NEAR_PLANE = 0.05;

    /**
     * Writes every captured quad, in world coordinates, as an OBJ with one four-vertex face per quad.
     */
    @NotNull
    public static Path writeObj(@NotNull RecordingQuadSink sink, @NotNull Path target) throws IOException {
        // The capacity is only a size hint of about 48 characters per vertex line. Output is
        // unaffected if it is wrong.
        StringBuilder out = new StringBuilder(sink.vertexCount() * 48);
        out.append("# Point Blank Events ribbon dump\n# ").append(sink.quadCount()).append(" quads\n");

        for (RecordingQuadSink.Vertex vertex : sink.vertices()) {
            Vec3 p = vertex.position();
            // Locale.ROOT forces a dot as the decimal separator, so a comma locale cannot write
            // 1,5 into the coordinate list.
            out.append(String.format(Locale.ROOT, "v %.6f %.6f %.6f%n", p.f_82479_, p.f_82480_, p.f_82481_));
        }
        for (int quad = 0; quad < sink.quadCount(); quad++) {
            // Vertices are 1-indexed in OBJ.
            int base = quad * 4 + 1;
            // Faces assume four consecutive vertices per quad, in quad order. Quad 2 therefore
            // uses vertices 9, 10, 11 and 12.
            out.append(String.format(Locale.ROOT, "f %d %d %d %d%n", base, base + 1, base + 2, base + 3));
        }
        write(target, out.toString());
        return target;
    }

    /**
     * Projects the captured quads through the pose and writes a flat SVG.
     *
     * <p>Quads are painter-sorted back to front. SVG has no depth buffer, so without sorting later
     * quads would paint over nearer ones. A quad with any corner at or behind the near plane is
     * skipped.</p>
     */
    @NotNull
    public static Path writeSvg(
            @NotNull RecordingQuadSink sink, @NotNull ViewState view, @NotNull Path target
    ) throws IOException {
        Vec3 forward = view.look();
        Vec3 up = view.up();
        Vec3 right = forward.m_82537_(up).m_82541_();
        double tanHalfFov = Math.tan(Math.toRadians(view.fovDegrees()) * 0.5);
        // Width over height. A 1920x1080 viewport gives about 1.78, which stretches the horizontal
        // divide so x spans the full width.
        double aspect = (double) view.viewportWidth() / view.viewportHeight();

        StringBuilder out = new StringBuilder(sink.quadCount() * 160);
        out.append(String.format(
                Locale.ROOT,
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\" "
                        + "viewBox=\"0 0 %d %d\">%n",
                view.viewportWidth(), view.viewportHeight(), view.viewportWidth(), view.viewportHeight()
        ));
        out.append("<rect width=\"100%\" height=\"100%\" fill=\"#101014\"/>\n");

        // Ordering uses mean distance to the eye, which is a different measure from the forward
        // depth used for the near-plane test below.
        int[] order = quadsByDepthDescending(sink, view);
        for (int quad : order) {
            StringBuilder points = new StringBuilder(64);
            boolean visible = true;
            for (int corner = 0; corner < 4; corner++) {
                Vec3 pos = sink.corner(quad, corner).position();
                Vec3 rel = pos.m_82546_(view.eye());
                double depth = rel.m_82526_(forward);
                // One corner too close hides the whole quad. Nothing is clipped against the plane.
                if (depth <= NEAR_PLANE) {
                    visible = false;
                    break;
                }
                // Example: at depth 10 with a 70 degree field, tanHalfFov is about 0.70, so a
                // point 7 units up gives ndcY 1.0, the top edge.
                double ndcX = rel.m_82526_(right) / (depth * tanHalfFov * aspect);
                double ndcY = rel.m_82526_(up) / (depth * tanHalfFov);
                double px = (0.5 + ndcX * 0.5) * view.viewportWidth();
                // Y is negated because SVG's y axis grows downward while up is positive here.
                double py = (0.5 - ndcY * 0.5) * view.viewportHeight();
                points.append(String.format(Locale.ROOT, "%.2f,%.2f ", px, py));
            }
            if (!visible) {
                continue;
            }
            // The fill uses corner 0 alone, so colour differences between corners are not
            // reproduced.
            RecordingQuadSink.Vertex sample = sink.corner(quad, 0);
            out.append(String.format(
                    Locale.ROOT,
                    "<polygon points=\"%s\" fill=\"#%02X%02X%02X\" fill-opacity=\"%.3f\"/>%n",
                    points.toString().trim(),
                    Math.round(sample.red() * 255.0F),
                    Math.round(sample.green() * 255.0F),
                    Math.round(sample.blue() * 255.0F),
                    sample.alpha()
            ));
        }
        out.append("</svg>\n");
        write(target, out.toString());
        return target;
    }

    /** Indices of the quads sorted from farthest to nearest, by mean corner distance to the eye. */
    private static int[] quadsByDepthDescending(
            @NotNull RecordingQuadSink sink, @NotNull ViewState view
    ) {
        int count = sink.quadCount();
        double[] depth = new double[count];
        // Boxed, because Arrays.sort takes a comparator only for object arrays.
        Integer[] order = new Integer[count];
        for (int quad = 0; quad < count; quad++) {
            double sum = 0.0;
            for (int corner = 0; corner < 4; corner++) {
                sum += sink.corner(quad, corner).position().m_82554_(view.eye());
            }
            depth[quad] = sum * 0.25;
            order[quad] = quad;
        }
        // Right is compared before left, which gives farthest first, so nearer quads are painted
        // later and end up on top.
        Arrays.sort(order, (left, rightIndex) -> Double.compare(depth[rightIndex], depth[left]));
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = order[i];
        }
        return result;
    }

    private static void write(@NotNull Path target, @NotNull String content) throws IOException {
        Path parent = target.getParent();
        // getParent is null for a bare file name, and then there is no directory to create.
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Creates the file or truncates an existing one.
        Files.writeString(target, content, StandardCharsets.UTF_8);
    }
}
