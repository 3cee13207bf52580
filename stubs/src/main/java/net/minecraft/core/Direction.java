// Stand-in for Minecraft's Direction: the six block faces with their axis and unit step.
package net.minecraft.core;

public enum Direction {
    DOWN(Axis.Y, 0, -1, 0),
    UP(Axis.Y, 0, 1, 0),
    NORTH(Axis.Z, 0, 0, -1),
    SOUTH(Axis.Z, 0, 0, 1),
    WEST(Axis.X, -1, 0, 0),
    EAST(Axis.X, 1, 0, 0);

    private final Axis axis;
    private final Vec3i normal;

    Direction(Axis axis, int x, int y, int z) {
        this.axis = axis;
        this.normal = new Vec3i(x, y, z);
    }

    public Axis m_122434_() {
        return axis;
    }

    public Vec3i m_122436_() {
        return normal;
    }

    public int m_122429_() {
        return normal.m_123341_();
    }

    public int m_122430_() {
        return normal.m_123342_();
    }

    public int m_122431_() {
        return normal.m_123343_();
    }

    public enum Axis {
        X,
        Y,
        Z
    }
}
