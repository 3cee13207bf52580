/*
 * Owns the client-side ribbon scene and runs it from Forge client events. At the end of each
 * client tick it reapplies the configured capacity and prunes expired ribbons, or clears
 * everything once no world is loaded. Each frame at the after-particles stage it prunes again and
 * builds a ViewState from the camera. It then asks the governor to budget the live ribbons and
 * emits every non-culled one through a shared quad sink into per-style buffers. Each render type
 * it wrote to is flushed once. spawn feeds the scene, and lastReport exposes the last allocation.
 */
package org.bridatro.pointblankevents.client.ribbon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.bridatro.pointblankevents.client.VfxDebug;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.ribbon.RibbonGeometry;
import org.bridatro.pointblankevents.ribbon.RibbonGovernor;
import org.bridatro.pointblankevents.ribbon.RibbonInstance;
import org.bridatro.pointblankevents.ribbon.RibbonScene;
import org.bridatro.pointblankevents.ribbon.RibbonTier;
import org.bridatro.pointblankevents.ribbon.ViewState;

/**
 * Drives ribbon rendering: prunes, budgets and draws the live ribbons each frame.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public enum RibbonRenderHandler {
    /**
     * No constants: the enum only holds the static handlers and cannot be instantiated.
     */
    ;

    private static final RibbonScene SCENE = new RibbonScene();

    private static final RibbonGovernor GOVERNOR = new RibbonGovernor();

    private static final VertexConsumerQuadSink SINK = new VertexConsumerQuadSink();

    /**
     * Insertion-ordered set so each render type used this frame is flushed exactly once, in
     * first-use order.
     */
    private static final Set<RenderType> BATCHED = new LinkedHashSet<>();

    /**
     * Null until the first frame that reaches allocation, and again after clear().
     */
    private static RibbonGovernor.@Nullable Report lastReport;

    /** Admits a ribbon; the governor degrades rather than rejects. */
    public static void spawn(@NotNull RibbonInstance instance) {
        SCENE.add(instance);
    }

    /** What the last frame cost. */
    public static RibbonGovernor.@Nullable Report lastReport() {
        return lastReport;
    }

    public static int liveCount() {
        return SCENE.size();
    }

    /** Drops every ribbon and resets the governor (disconnect). */
    public static void clear() {
        SCENE.clear();
        GOVERNOR.reset();
        lastReport = null;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(@NotNull RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        // Cheap checks run before pruning so disabled or empty frames do no work.
        if (!PBEventsClientConfig.ribbonsEnabled() || VfxDebug.ribbonsHidden() || SCENE.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        // One timestamp is shared by prune, allocate and emit so they all agree on the frame's
        // time.
        long now = Util.m_137550_();
        SCENE.prune(now);
        if (SCENE.isEmpty()) {
            return;
        }

        // NOTE: the camera is read once per frame, not per ribbon

        Camera camera = e.getCamera();

        Vec3 eye = camera.m_90583_();

        // The two trailing size values are clamped to at least 1, so a zero-size reading still
        // passes positive dimensions.
        ViewState view = new ViewState(
                eye, toVec3(camera.m_253058_()), toVec3(camera.m_253028_()),
                mc.f_91066_.m_231837_().m_231551_().floatValue(),
                Math.max(1, mc.m_91268_().m_85441_()), Math.max(1, mc.m_91268_().m_85442_()));

        // The report is stored even when nothing is drawn, so lastReport reflects frames that were
        // fully culled.
        RibbonGovernor.Report report = GOVERNOR.allocate(SCENE.instances(), view, now, budget());
        lastReport = report;
        if (report.drawn() <= 0) {
            return;
        }

        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        BATCHED.clear();

        for (RibbonInstance ribbon : SCENE.instances()) {

            // Relies on the tier each ribbon carries after allocate; CULLED ribbons get no
            // vertices.
            if (ribbon.tier() == RibbonTier.CULLED) {
                continue;
            }

            RenderType type = RibbonRenderTypes.get(ribbon.style());
            VertexConsumer consumer = buffers.m_6299_(type);
            BATCHED.add(type);

            // The shared sink is pointed at this ribbon's consumer, the current pose matrix and
            // the eye position before emitting, since consecutive ribbons may use different render
            // types.
            SINK.retarget(consumer, pose.m_85850_().m_252922_(), eye);
            RibbonGeometry.emit(ribbon, view, now, SINK);
        }

        // Release the sink, then flush every type that was written to

        SINK.release();
        for (RenderType type : BATCHED) {
            buffers.m_109912_(type);
        }

        BATCHED.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.@NotNull ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }

        // With no world loaded, the scene is cleared only if it still holds ribbons, then the tick
        // ends without pruning.
        if (Minecraft.m_91087_().f_91073_ == null) {
            // NOTE: a disconnect's ribbons must not outlive the world they were drawn over

            if (!SCENE.isEmpty()) {
                clear();
            }
            return;
        }

        // Capacity is reapplied every tick so config changes take effect without a reload.
        SCENE.setCapacity(PBEventsClientConfig.ribbonMaxActive());
        SCENE.prune(Util.m_137550_());
    }

    // ----- helpers -----

    private static RibbonGovernor.@NotNull Budget budget() {
        return new RibbonGovernor.Budget(PBEventsClientConfig.ribbonOverdrawBudget(),
                PBEventsClientConfig.ribbonQuadBudget(), PBEventsClientConfig.ribbonDwellFrames(),
                PBEventsClientConfig.ribbonMinScreenWidthPixels(), PBEventsClientConfig.ribbonHogShare());
    }

    private static @NotNull Vec3 toVec3(@NotNull Vector3f v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
