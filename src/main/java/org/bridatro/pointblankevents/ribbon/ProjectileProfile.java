/*
 * Describes how a shot's ribbon travels: a speed, plus bounds for the short dash left at the end
 * of the flight. The compact constructor normalises the three fields, and travels() gates the
 * other methods. dashLength feeds both flightMillis and apply, so for a given path length the
 * flight time and the style's head lead use the same dash.
 */
package org.bridatro.pointblankevents.ribbon;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * 弹丸飞行参数：弹速有多快、飞行尽头那段小尾巴的长短要夹在哪个范围里。
 * <p>
 * speed 是方块/秒。0 意味着"没有飞行阶段"：粗线直接出现，不再平移。
 *
 * @param speed    弹速，方块/秒。0＝没有飞行阶段。
 * @param minDash  飞行尽头小尾巴的下界
 * @param maxDash  同一条小尾巴的上界
 */
public record ProjectileProfile(float speed, float minDash, float maxDash) {

    /** 曳光弹：300 格/秒，小尾巴夹在 0.1..10 格之间。 */
    public static final ProjectileProfile POINTBLANK_TRACER = new ProjectileProfile(RibbonStyle.POINTBLANK_TRACER_SPEED, 0.1F, 10.0F);

    /** 没有飞行阶段。 */
    public static final ProjectileProfile INSTANT = new ProjectileProfile(0.0F, 0.0F, 0.0F);

    public ProjectileProfile {
        speed = Mth.m_14036_(speed, 0.0F, RibbonStyle.MAX_TRAVEL_SPEED);
        minDash = Math.max(0.0F, minDash);
        // maxDash is raised to at least the already floored minDash, so the dash range is never
        // inverted; this line has to stay after the minDash line.
        maxDash = Math.max(minDash, maxDash);
    }

    /** 是否存在飞行阶段。 */
    public boolean travels() {
        return speed > 0.0F;
    }

    /**
     * 飞行尽头小尾巴的长度：路径长的一半，夹在 [minDash, maxDash] 内；没有飞行阶段时为 0。
     */
    public float dashLength(double pathLength) {
        if (!travels()) {
            return 0.0F;
        }
        return Mth.m_14036_((float) pathLength * 0.5F, minDash, maxDash);
    }

    /** 飞到命中点（剩下一个 {@link #dashLength 小尾巴}）所用的毫秒数。 */
    public long flightMillis(double pathLength) {
        if (!travels() || pathLength <= 0.0) {
            return 0;
        }
        double remaining = Math.max(0.0, pathLength - dashLength(pathLength));
        // Time covers only the path before the dash and is truncated to whole milliseconds: speed
        // 300, path 100 and a dash of 10 give (100 − 10) / 300 × 1000 = 300 ms.
        return (long) (remaining / speed * 1000.0);
    }

    /** 把这套飞行参数折叠进样式。没有飞行阶段就把速度压成 0。 */
    @NotNull
    public RibbonStyle apply(@NotNull RibbonStyle style, double pathLength) {
        if (!travels()) {
            return style.withTravelSpeed(0.0F);
        }
        return style.withTravelSpeed(speed)
                .withHeadLead(dashLength(pathLength))
                .withTravelOver(pathLength);
    }
}
