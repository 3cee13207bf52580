// Stand-in for Minecraft's PoseStack: a real stack of pose and normal matrices over JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        Pose last = poses.peek();
        poses.push(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void m_85849_() {
        // Popping the base pose throws in this stub, while Minecraft's PoseStack makes no such
        // check and simply removes the last entry.
        if (poses.size() <= 1) {
            throw new IllegalStateException("PoseStack popped more than pushed");
        }
        poses.pop();
    }

    public void m_85837_(double x, double y, double z) {
        poses.peek().pose.translate((float) x, (float) y, (float) z);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose last = poses.peek();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    public Pose m_85850_() {
        return poses.peek();
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return pose;
        }

        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
