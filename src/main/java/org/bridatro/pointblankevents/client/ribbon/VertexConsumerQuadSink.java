package org.bridatro.pointblankevents.client.ribbon;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.bridatro.pointblankevents.ribbon.QuadSink;

/**
 * Writes a ribbon's quads into a Minecraft vertex consumer.
 *
 * <p>Every vertex is translated by the camera in double precision and only then narrowed to float,
 * so distant ribbons keep their precision. {@link #retarget} aims the sink at a buffer,
 * {@link #release} drops it again; vertices written while no buffer is set are ignored.</p>
 */
public final class VertexConsumerQuadSink implements QuadSink {

    /**
     * These are null until retarget and again after release; vertex then writes nothing.
     */
    private VertexConsumer buffer;
    private Matrix4f pose;
    private double cameraX;
    private double cameraY;
    private double cameraZ;

    /**
     * Points this sink at {@code buffer}, translating by {@code cameraPosition} from here on.
     *
     * @param buffer the vertex consumer to write into
     * @param pose the pose matrix those vertices will be transformed by
     * @param cameraPosition subtracted from every vertex, in double precision
     */
    public void retarget(@NotNull VertexConsumer buffer, @NotNull Matrix4f pose, @NotNull Vec3 cameraPosition) {
        // This must be called before each batch. The previous buffer is replaced, not flushed.
        this.buffer = buffer;
        this.pose = pose;
        this.cameraX = cameraPosition.f_82479_;
        this.cameraY = cameraPosition.f_82480_;
        this.cameraZ = cameraPosition.f_82481_;
    }

    /** Drops the references to the buffer and the pose. */
    public void release() {
        // The camera fields are left as they are. They are unused until the next retarget
        // overwrites them.
        this.buffer = null;
        this.pose = null;
    }

    /**
     * Subtracting before narrowing keeps precision. With x = 10000000.3 and a camera at
     * 10000000.0, the vertex keeps 0.3. Narrowing first would round both to whole units at that
     * magnitude.
     */
    @Override
    public void vertex(double x, double y, double z,
                       float u, float v,
                       float r, float g, float b, float a,
                       int packedLight) {
        // The fields are read once, so the null check and the write see the same pair.
        VertexConsumer buffer = this.buffer;
        Matrix4f pose = this.pose;
        if (buffer == null || pose == null) {
            return;
        }
        // Subtract the camera before narrowing, so the large part cancels in double precision.
        buffer.m_252986_(pose, (float) (x - cameraX), (float) (y - cameraY), (float) (z - cameraZ))
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_85969_(packedLight)
                .m_5752_();
    }

    /**
     * This is null before the first retarget and after release.
     */
    @Nullable
    public VertexConsumer buffer() {
        return buffer;
    }
}
