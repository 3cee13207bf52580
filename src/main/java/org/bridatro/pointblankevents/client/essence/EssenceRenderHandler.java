package org.bridatro.pointblankevents.client.essence;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.bridatro.pointblankevents.client.VfxDebug;
import org.bridatro.pointblankevents.client.render.GlowRenderTypes;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;

/// Puts the essence motes on screen
///
/// Each mote is a head plus a fading wake. The head is a glowing halo disc with a lightened core
/// disc on top, in the mote's colour. The wake is a camera-facing ribbon of quads sampled along the
/// flight path and tapering toward its end
///
/// Every vertex goes into one shared glow buffer that is flushed once per frame. Positions are
/// written relative to the camera eye (`pos - eye`)
///
/// Nothing is drawn when ribbons are disabled in the config or hidden by the VFX debug overrides
/// ({@link VfxDebug})
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public enum EssenceRenderHandler {
    /**
     * No constants; the enum only holds static state and event handlers.
     */
    ;

    /// Upper bound on motes tracked at once; the oldest is dropped when full
    private static final int MAX_MOTES = 192;

    /// Core disc radius, as a multiple of the mote width
    private static final float CORE_RADIUS = 1.15F;
    /// Halo disc radius, as a multiple of the mote width
    private static final float HALO_RADIUS = 3.2F;
    /// Strength of the soft halo
    private static final float HALO_ALPHA = 0.30F;

    /// The core is the colour brightened toward white, so the centre reads as hot
    private static final float CORE_LIGHTEN = 0.60F;

    /// Half-width of the wake at the head, as a multiple of the mote width
    private static final float TRAIL_WIDTH = 0.75F;
    private static final float TRAIL_ALPHA = 0.62F;

    /// Segments per disc
    private static final int SEGMENTS = 8;

    /**
     * Every access locks on the list itself. The render pass copies it under the lock and then
     * works on the copy.
     */
    private static final List<EssenceMote> MOTES = new ArrayList<>();

    /// Hand a finished mote to the renderer. Called by {@link EssenceSpawner}
    static void spawn(@NotNull EssenceMote mote) {
        synchronized (MOTES) {
            if (MOTES.size() >= MAX_MOTES) {
                /// Drop the oldest to make room
                MOTES.remove(0);
            }
            MOTES.add(mote);
        }
    }

    /// Motes currently being tracked. For diagnostics
    public static int live() {
        synchronized (MOTES) {
            return MOTES.size();
        }
    }

    /// Drop everything
    public static void clear() {
        synchronized (MOTES) {
            MOTES.clear();
        }
    }

    /// Advance and draw every mote, then flush the whole batch in a single draw call
    @SubscribeEvent
    public static void onRenderLevelStage(@NotNull RenderLevelStageEvent event) {
        // The event fires once per stage, so without this filter motes would be advanced and drawn
        // several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (!PBEventsClientConfig.ribbonsEnabled() || VfxDebug.ribbonsHidden()) {
            return;
        }

        final Minecraft minecraft = Minecraft.m_91087_();
        final ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        final List<EssenceMote> drawing;
        synchronized (MOTES) {
            if (MOTES.isEmpty()) {
                return;
            }
            // Working on a snapshot keeps advancing and drawing outside the lock. Motes spawned
            // meanwhile are first seen next frame.
            drawing = List.copyOf(MOTES);
        }

        final long now = Util.m_137550_();
        final float partialTick = event.getPartialTick();
        final List<EssenceMote> expired = new ArrayList<>();

        final Camera camera = event.getCamera();
        final Vec3 eye = camera.m_90583_();
        /// Camera basis for the camera-facing wake and discs: look, up and right
        final Vector3f cameraLook = camera.m_253058_();
        final Vector3f cameraUp = camera.m_253028_();
        final Vec3 look = toVec3(cameraLook);
        final Vec3 up = toVec3(cameraUp);
        // right is look × up, normalised. Discs lie in the right–up plane, so they face the
        // camera.
        final Vec3 right = look.m_82537_(up).m_82541_();

        final PoseStack poseStack = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        final RenderType type = GlowRenderTypes.world();
        // Taken once so every mote writes into the same buffer, which is drawn by the single flush
        // below.
        final VertexConsumer buffer = buffers.m_6299_(type);
        final Matrix4f matrix = poseStack.m_85850_().m_252922_();

        for (EssenceMote mote : drawing) {
            // Expired motes are collected and removed from MOTES after the loop, because the loop
            // walks the copy. EssenceMote defines no equals, so removeAll matches by identity.
            if (!mote.advance(level, now, partialTick)) {
                expired.add(mote);
                continue;
            }
            if (!mote.drawable()) {
                /// Scheduled for a later wave: its waypoints are not live yet, so it draws nothing
                continue;
            }
            final float intensity = mote.intensity(now);
            // Skips near-invisible motes, such as the first milliseconds of a fade-in.
            if (intensity <= 0.002F) {
                continue;
            }
            draw(buffer, matrix, eye, right, up, look, mote, intensity);
        }

        /// One explicit flush for the entire batch
        buffers.m_109912_(type);

        if (!expired.isEmpty()) {
            synchronized (MOTES) {
                MOTES.removeAll(expired);
            }
        }
    }

    /// Discard held motes once the player has left the level
    @SubscribeEvent
    public static void onClientTick(TickEvent.@NotNull ClientTickEvent event) {
        // Motes hold entity ids from the level that was left. Clearing them stops them resolving
        // against a later level that reuses those ids.
        if (event.phase == TickEvent.Phase.END && Minecraft.m_91087_().f_91073_ == null && live() > 0) {
            clear();
        }
    }

    private static void draw(@NotNull VertexConsumer buffer, @NotNull Matrix4f matrix, @NotNull Vec3 eye,
                             @NotNull Vec3 right, @NotNull Vec3 up, @NotNull Vec3 look,
                             @NotNull EssenceMote mote, float intensity) {
        final int color = mote.color();
        final int core = GlowRenderTypes.lighten(color, CORE_LIGHTEN);
        final float width = mote.width();

        // The wake goes in first, so the halo and core are written over its front end.
        wake(buffer, matrix, eye, look, mote, color, width, intensity);

        /// Halo then core, drawn on top so the bright centre is never washed out by the fill
        Vec3 head = mote.head();
        // Example: width 0.1 gives a halo of radius 0.32 at 30% of the intensity, around a core of
        // radius 0.115.
        disc(buffer, matrix, eye, right, up, head, width * HALO_RADIUS, color, HALO_ALPHA * intensity);
        disc(buffer, matrix, eye, right, up, head, width * CORE_RADIUS, core, intensity);
    }

    /// The fading wake: a ribbon of quads facing the camera along its whole length. Width tapers
    /// head to tail and alpha fades with it
    private static void wake(@NotNull VertexConsumer buffer, @NotNull Matrix4f matrix, @NotNull Vec3 eye,
                             @NotNull Vec3 look, @NotNull EssenceMote mote, int color, float width,
                             float intensity) {
        Vec3 previous = mote.trailPoint(0);
        for (int index = 1; index < EssenceMote.TRAIL_SAMPLES; index++) {
            Vec3 next = mote.trailPoint(index);
            Vec3 along = next.m_82546_(previous);
            if (along.m_82556_() < 1.0E-8) {
                /// Two samples clamped to the same point at the very start of a flight
                previous = next;
                continue;
            }

            /// A vector at right angles to the trail, lying in the view plane; zero when the view
            /// runs along the trail
            Vec3 side = along.m_82541_().m_82537_(look);
            if (side.m_82556_() < 1.0E-8) {
                previous = next;
                continue;
            }
            side = side.m_82541_();

            /// 1 at the head, 0 at the far end
            float nearFactor = 1.0F - (index - 1) / (EssenceMote.TRAIL_SAMPLES - 1.0F);
            float farFactor = 1.0F - index / (EssenceMote.TRAIL_SAMPLES - 1.0F);

            float nearHalf = TRAIL_WIDTH * width * nearFactor;
            float farHalf = TRAIL_WIDTH * width * farFactor;
            float nearAlpha = TRAIL_ALPHA * intensity * nearFactor;
            float farAlpha = TRAIL_ALPHA * intensity * farFactor;

            // The order near+, near-, far-, far+ walks the quad's edge in one direction, so it
            // does not fold into a bow tie.
            vertex(buffer, matrix, eye, previous.m_82549_(side.m_82490_(nearHalf)), color, nearAlpha);
            vertex(buffer, matrix, eye, previous.m_82546_(side.m_82490_(nearHalf)), color, nearAlpha);
            vertex(buffer, matrix, eye, next.m_82546_(side.m_82490_(farHalf)), color, farAlpha);
            vertex(buffer, matrix, eye, next.m_82549_(side.m_82490_(farHalf)), color, farAlpha);
            previous = next;
        }
    }

    /// A camera-facing disc: a fan of segments, full alpha at the centre and fading to nothing at
    /// the rim
    private static void disc(@NotNull VertexConsumer buffer, @NotNull Matrix4f matrix, @NotNull Vec3 eye,
                             @NotNull Vec3 right, @NotNull Vec3 up, @NotNull Vec3 centre, float radius,
                             int color, float alpha) {
        for (int index = 0; index < SEGMENTS; index++) {
            // With 8 segments, each one spans π/4, which is 45 degrees.
            double from = Math.PI * 2.0 * index / SEGMENTS;
            double to = Math.PI * 2.0 * (index + 1) / SEGMENTS;

            /// Each segment is a quad with the centre vertex doubled; the rim vertices carry the
            /// colour at zero alpha
            vertex(buffer, matrix, eye, centre, color, alpha);
            vertex(buffer, matrix, eye, centre, color, alpha);
            vertex(buffer, matrix, eye, rim(centre, right, up, radius, from), color, 0.0F);
            vertex(buffer, matrix, eye, rim(centre, right, up, radius, to), color, 0.0F);
        }
    }

    private static @NotNull Vec3 rim(@NotNull Vec3 centre, @NotNull Vec3 right, @NotNull Vec3 up,
                                     float radius, double angle) {
        return centre
            .m_82549_(right.m_82490_(Math.cos(angle) * radius))
            .m_82549_(up.m_82490_(Math.sin(angle) * radius));
    }

    private static void vertex(@NotNull VertexConsumer buffer, @NotNull Matrix4f matrix, @NotNull Vec3 eye,
                               @NotNull Vec3 at, int color, float alpha) {
        // Subtracting the eye in double precision keeps the float coordinates small and precise
        // far from the world origin. color is read as 0xRRGGBB with the top byte ignored. Example:
        // 0xFF8040 gives 1.0, 0.5 and 0.25.
        buffer.m_252986_(matrix,
                (float) (at.f_82479_ - eye.f_82479_),
                (float) (at.f_82480_ - eye.f_82480_),
                (float) (at.f_82481_ - eye.f_82481_))
            .m_85950_(
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                Mth.m_14036_(alpha, 0.0F, 1.0F))
            .m_5752_();
    }

    private static @NotNull Vec3 toVec3(Vector3f vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }
}
