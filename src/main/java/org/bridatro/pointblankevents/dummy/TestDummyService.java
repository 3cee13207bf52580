package org.bridatro.pointblankevents.dummy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventEntities;

/**
 * Server-side placement and lookup for {@link TestDummy}s.
 *
 * <p>Spawns are facing-aware: every new dummy stands in front of the
 * requester, clear of blocks. {@code along} stands the batch in a single
 * file down the requester's view line instead of the default side-by-side
 * row.
 */
public enum TestDummyService {
    ;

    /** Farthest forward distance of the batch, in blocks. */
    public static final double PLACE_DISTANCE = 6.0;
    /** Default gap between dummies, in blocks. */
    public static final double DEFAULT_SPACING = 2.0;
    public static final int MAX_COUNT = 24;

    private static final double MIN_PLACE_DISTANCE = 1.5;
    /** Keep the dummy's hull off the block it was cleared against. */
    private static final double WALL_MARGIN = 1.0;
    /** How far below the player's eyes the dummies are placed. */
    private static final double HOVER_DROP = 1.0;

    /** Default maximum health for new spawns. */
    private static volatile float defaultHealth = TestDummy.DEFAULT_HEALTH;
    /** Default respawn delay for new spawns. */
    private static volatile int defaultRespawnTicks = TestDummy.DEFAULT_RESPAWN_TICKS;
    /** Default look when spawning without an explicit one, or {@code null} for fully random per spawn. */
    private static volatile @Nullable DummyLook defaultLook;

    public static float defaultHealth() {
        return defaultHealth;
    }
    /** Runtime default for future spawns only; existing dummies keep theirs. */
    public static void setDefaultHealth(float health) {
        // Not clamped here; the dummy's own setters clamp when the value is applied at spawn.
        defaultHealth = health;
    }

    public static int defaultRespawnTicks() {
        return defaultRespawnTicks;
    }
    /** Runtime default for future spawns only; existing dummies keep theirs. */
    public static void setDefaultRespawnTicks(int ticks) {
        defaultRespawnTicks = ticks;
    }

    public static @Nullable DummyLook defaultLook() {
        return defaultLook;
    }
    /** {@code null} restores fully random looks per spawned dummy. */
    public static void setDefaultLook(@Nullable DummyLook look) {
        defaultLook = look;
    }

    /**
     * Spawns {@code count} dummies facing the player and returns them. When
     * {@code along} is false they stand side by side, across the view line
     * and centred on it; when true they stand in a single file down the
     * view line, nearest first, each {@code spacing} apart.
     *
     * @param look the appearance shared by every dummy in the batch, or
     *             {@code null} to roll one per dummy
     */
    public static @NotNull List<TestDummy> spawn(
        @NotNull ServerPlayer player,
        int count,
        double spacing,
        boolean along,
        @Nullable DummyLook look
    ) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 view = player.m_20154_();
        Vec3 forward = horizontal(view);
        // Horizontal view direction rotated 90°: side-by-side positions fan
        // out along it.
        Vec3 across = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);

        // A single file reaches back by this depth. Four dummies 2 apart give 6, so the clear
        // check looks 12 blocks ahead.
        double depth = along ? (count - 1) * spacing : 0.0;
        double clear = clearDistance(player, eye, view, PLACE_DISTANCE + depth);
        // The nearest dummy goes at PLACE_DISTANCE, pulled in so the farthest one stays clear of
        // blocks, with a floor of 1.5. A clear distance of 8 with a depth of 6 places the first
        // dummy at 2.
        double distance = Math.max(MIN_PLACE_DISTANCE, Math.min(PLACE_DISTANCE, clear - depth));
        // Uses the flattened direction so the batch stands level, one block below eye height.
        Vec3 origin = eye.m_82549_(forward.m_82490_(distance)).m_82492_(0.0, HOVER_DROP, 0.0);
        // Turned 180° so the dummies face the player.
        float yaw = player.m_146908_() + 180.0F;

        List<TestDummy> spawned = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Side-by-side offsets are centred on the view line: three dummies 2 apart sit at -2,
            // 0 and 2, and two sit at -1 and 1.
            double offset = along ? index * spacing : (index - (count - 1) / 2.0) * spacing;
            Vec3 at = origin.m_82549_((along ? forward : across).m_82490_(offset));

            TestDummy dummy = PBEventEntities.TEST_DUMMY.get().m_20615_(level);
            // A failed creation ends the batch; the dummies already spawned are still returned.
            if (dummy == null) {
                break;
            }
            dummy.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
            dummy.m_5616_(yaw);
            dummy.m_5618_(yaw);
            dummy.setLook(look != null ? look : DummyLook.random(level.m_213780_()));
            dummy.setRespawnDelayTicks(defaultRespawnTicks);
            dummy.setMaxHealth(defaultHealth);
            level.m_7967_(dummy);
            spawned.add(dummy);
        }
        return spawned;
    }

    /** Distance down {@code view} the player can place a dummy without it
     *  ending inside a block; a clear line returns {@code maximum}. */
    private static double clearDistance(
        @NotNull ServerPlayer player,
        @NotNull Vec3 eye,
        @NotNull Vec3 view,
        double maximum
    ) {
        Vec3 end = eye.m_82549_(view.m_82490_(maximum));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
            eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
        ));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return maximum;
        }
        // The dummy stops one block short of the hit point but no closer than 1.5. A hit at 4
        // blocks allows 3.
        return Math.max(MIN_PLACE_DISTANCE, eye.m_82554_(hit.m_82450_()) - WALL_MARGIN);
    }

    /** The view direction flattened onto the ground plane, unit length. */
    private static @NotNull Vec3 horizontal(@NotNull Vec3 view) {
        Vec3 flat = new Vec3(view.f_82479_, 0.0, view.f_82481_);
        // Looking almost straight up or down leaves a near-zero flat vector, so +Z is used rather
        // than normalizing it.
        return flat.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    public static @NotNull List<TestDummy> dummies(@NotNull ServerLevel level) {
        // A snapshot, so callers such as clear can discard dummies while iterating it.
        return List.copyOf(level.m_143280_(EntityTypeTest.m_156916_(TestDummy.class), dummy -> true));
    }

    /** Removes every dummy in the level; returns how many were cleared. */
    public static int clear(@NotNull ServerLevel level) {
        List<TestDummy> dummies = dummies(level);
        for (TestDummy dummy : dummies) {
            dummy.m_146870_();
        }
        return dummies.size();
    }

    /** The loaded dummy closest to the player, if any. */
    public static @Nullable TestDummy nearest(@NotNull ServerPlayer player) {
        TestDummy nearest = null;
        double best = Double.MAX_VALUE;
        for (TestDummy dummy : dummies(player.m_284548_())) {
            double distance = dummy.m_20280_(player);
            // Strict comparison keeps the first dummy found when distances tie.
            if (distance < best) {
                best = distance;
                nearest = dummy;
            }
        }
        return nearest;
    }
}
