package org.bridatro.pointblankevents.client.vignette;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatTraitStatusDisplay;

/**
 * Draws the trait vignette shader over the HUD, one slot per active combat
 * trait that has a vignette, capped at {@link #MAX_SLOTS}.
 *
 * <p>Traits come from the client-synced active-trait list in
 * {@link CombatTraitStatusDisplay}. Each trait keeps a {@link Track} in
 * {@link #TRACKS}, so a trait that stops arriving fades its envelope down to
 * zero over {@link #FADE_OUT_MILLIS} of wall-clock time before it is dropped.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public enum VignetteRenderHandler {
    ;

    /**
     * Number of shader slots; traits beyond this are not drawn.
     */
    public static final int MAX_SLOTS = 4;

    /**
     * Shape parameters passed to the shader in {@code PBEVigMeta}.
     */
    private static final float CENTRE_GUARD = 0.65f;
    private static final float SQUARENESS = 2.4f;

    /**
     * Fade-in runs independently per trait the first time that trait's id
     * shows up, so a new entry always eases in instead of snapping to full
     * intensity, even if other traits were already active at the time.
     */
    private static final long FADE_IN_MILLIS = 420L;

    /**
     * Wall-clock time over which a trait's envelope fades to zero once it
     * stops arriving in the synced list.
     */
    private static final long FADE_OUT_MILLIS = 560L;

    /**
     * Per-trait state kept across frames: when each trait id was first and
     * last seen, and the envelope value captured the moment it stops
     * arriving in the synced list (see {@link #collect}).
     */
    private static final Map<ResourceLocation, Track> TRACKS = new HashMap<>();

    /**
     * Runs on the Pre GUI event, so the vignette is drawn before the HUD for that frame.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.@NotNull Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn or tracked while any of these checks fails.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        if (!PBEventsClientConfig.vignetteEnabled()) {
            return;
        }
        ShaderInstance program = VignetteShaders.shader();
        if (program == null) {
            return;
        }
        // Tracks only update once the config and shader checks pass. While either fails, lastSeen
        // goes stale, so old tracks are usually dropped on the first frame back instead of fading.
        List<Slot> slots = collect(Util.m_137550_());
        if (slots.isEmpty()) {
            return;
        }
        draw(event.getGuiGraphics(), mc, program, slots);
    }

    /**
     * Everything the effect needs for one occupied shader slot: the
     * definition to draw, plus that trait's current draw-time readings,
     * snapshotted per frame.
     */
    private record Slot(ResourceLocation traitId, PBEventCombatTraits.TraitVignette vignette,
                        int color, float charge, float envelope) {
    }

    /**
     * Everything kept across frames for one trait id: its fade-in clock,
     * when it was last seen, the visual it's currently drawn with (cached
     * in case the synced list stops carrying it), and the envelope to step
     * down from once fade-out begins.
     */
    private static final class Track {
        private final long firstSeen;
        private long lastSeen;
        private float envelope;
        /**
         * A negative value means no fade-out is in progress; closing() captures the envelope on
         * the first frame a trait goes missing.
         */
        private float envelopeAtEnd = -1.0f;
        private PBEventCombatTraits.TraitVignette vignette;
        private int color;
        private float charge = 1.0f;

        private Track(long now) {
            this.firstSeen = now;
            this.lastSeen = now;
        }
    }

    /**
     * Walks the synced active-trait list, updating each trait's track and
     * computing its current envelope, then drops fully-faded traits and
     * returns the survivors capped at {@link #MAX_SLOTS}. A trait that has
     * just stopped arriving is kept on screen, fading out, rather than
     * dropped instantly.
     */
    private static @NotNull List<Slot> collect(long now) {
        Set<ResourceLocation> active = new HashSet<>();
        for (CombatRuleHandler.ActiveTraitEntry entry : CombatTraitStatusDisplay.entries()) {
            PBEventCombatTraits.TraitDisplay display = PBEventCombatTraits.clientDisplay(entry.traitId());
            if (display == null || !display.vignette().isPresent()) {
                continue;
            }
            // computeIfAbsent keeps firstSeen from the first appearance. A trait that comes back
            // mid-fade-out gets fadeIn 1 again and jumps straight back up; only a dropped trait
            // eases in anew.
            Track track = TRACKS.computeIfAbsent(entry.traitId(), id -> new Track(now));
            track.lastSeen = now;
            // Clears the captured envelope so the next fade-out starts from the value current at
            // that later moment.
            track.envelopeAtEnd = -1.0f;
            track.vignette = display.vignette();
            track.color = display.color();
            track.charge = charge(entry);
            track.envelope = opening(now, track, entry);
            active.add(entry.traitId());
        }
        List<Slot> slots = new ArrayList<>();
        Iterator<Map.Entry<ResourceLocation, Track>> it = TRACKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ResourceLocation, Track> entry = it.next();
            Track track = entry.getValue();
            // closing() runs, and changes the envelope, only for traits missing this frame,
            // because of the short-circuit.
            if (!active.contains(entry.getKey()) && !closing(now, track)) {
                it.remove();
                continue;
            }
            // Tracks near zero are kept but not drawn. For example, on a trait's first frame
            // fadeIn is 0, so it only appears from the next frame.
            if (track.vignette == null || !track.vignette.isPresent() || track.envelope <= 0.001f) {
                continue;
            }
            slots.add(new Slot(entry.getKey(), track.vignette, track.color, track.charge, track.envelope));
        }
        // Sorting by id keeps each trait in the same slot from frame to frame regardless of
        // HashMap order. Past the cap, only the first four ids in sort order are drawn; the rest
        // keep their tracks.
        slots.sort(Comparator.comparing(slot -> slot.traitId.toString()));
        return slots.size() > MAX_SLOTS ? slots.subList(0, MAX_SLOTS) : slots;
    }

    /**
     * Fade-in since {@code firstSeen}, capped so that a limited-duration
     * entry reaches zero over {@link #FADE_OUT_MILLIS} as its remaining
     * ticks (50 ms each) run out.
     */
    private static float opening(long now, @NotNull Track track, CombatRuleHandler.@NotNull ActiveTraitEntry entry) {
        // For example, 210 ms after first seen gives 210 / 420 = 0.5.
        float fadeIn = Math.min(1.0f, (now - track.firstSeen) / (float) FADE_IN_MILLIS);
        if (entry.remainingTicks() <= 0) {
            return fadeIn;
        }
        // Six ticks left gives 300 ms / 560 ≈ 0.54. Twelve or more ticks leave this at 1.
        float remainingFade = Math.min(1.0f, entry.remainingTicks() * 50.0f / FADE_OUT_MILLIS);
        return Math.min(fadeIn, remainingFade);
    }

    /**
     * Steps the envelope down from wherever it was at the frame the trait
     * stopped arriving to zero over {@link #FADE_OUT_MILLIS} of wall-clock
     * time. Returns {@code false} once fully faded so the caller can drop
     * the track.
     */
    private static boolean closing(long now, @NotNull Track track) {
        if (track.envelopeAtEnd < 0.0f) {
            track.envelopeAtEnd = track.envelope;
        }
        // For example, with envelopeAtEnd 0.8, 280 ms after lastSeen gives out 0.5 and an envelope
        // of 0.4.
        float out = (now - track.lastSeen) / (float) FADE_OUT_MILLIS;
        if (out >= 1.0f) {
            return false;
        }
        track.envelope = track.envelopeAtEnd * (1.0f - out);
        // Uses the same 0.001 cutoff as the draw filter in collect, so a track is dropped as soon
        // as it would stop being drawn.
        return track.envelope > 0.001f;
    }

    /**
     * Remaining fill, 0..1: timed traits by remaining ticks, counter-based
     * ones by progress toward their max, stackable ones by stack count
     * against their cap; always "full" when none of those applies.
     */
    private static float charge(CombatRuleHandler.@NotNull ActiveTraitEntry entry) {
        // The first rule that applies wins: duration, then counter, then stacks. A counter at 0 or
        // a single-stack cap falls through to full.
        if (entry.remainingTicks() > 0 && entry.durationTotalTicks() > 0) {
            return Math.min(1.0f, (float) entry.remainingTicks() / entry.durationTotalTicks());
        }
        if (entry.counterMax() > 0 && entry.counterValue() > 0) {
            return Math.min(1.0f, (float) entry.counterValue() / entry.counterMax());
        }
        if (entry.maxStacks() > 1 && entry.stacks() > 0) {
            return Math.min(1.0f, (float) entry.stacks() / entry.maxStacks());
        }
        return 1.0f;
    }

    private static void draw(@NotNull GuiGraphics g, @NotNull Minecraft mc, @NotNull ShaderInstance shader,
                             @NotNull List<Slot> slots) {
        float width = mc.m_91268_().m_85441_();
        float height = mc.m_91268_().m_85442_();
        // A zero-sized window would make the aspect ratio below divide by zero.
        if (width <= 0 || height <= 0) {
            return;
        }
        setUniform(shader, "PBEVigScreen", width, height, width / height, time(mc));
        setUniform(shader, "PBEVigMeta", slots.size(),
                PBEventsClientConfig.vignetteStrength(), CENTRE_GUARD, SQUARENESS);
        // Unused slots get id 0, charge 1 and envelope 0, so the shader gets zero envelope for any
        // slot past slots.size().
        setUniform(shader, "PBEVigEffects", id(slots, 0), id(slots, 1), id(slots, 2), id(slots, 3));
        setUniform(shader, "PBEVigCharges", charge(slots, 0), charge(slots, 1), charge(slots, 2), charge(slots, 3));
        setUniform(shader, "PBEVigEnvelope", envelope(slots, 0), envelope(slots, 1), envelope(slots, 2), envelope(slots, 3));
        setUniform(shader, "PBEVigFlags", PBEventsClientConfig.vignetteStacked() ? 1.0f : 0.0f, 0.0f, 0.0f, 0.0f);
        // All four color uniforms are written every frame, so a slot freed since the last frame
        // does not keep its old color.
        for (int i = 0; i < MAX_SLOTS; i++) {
            colorUniform(shader, i, i < slots.size() ? slots.get(i) : null);
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // The quad is drawn with the same instance whose uniforms were just set.
        RenderSystem.setShader(VignetteShaders::shader);
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        float w = g.m_280182_();
        float h = g.m_280206_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // White vertices across the whole GUI area, so the visible result comes from the shader
        // alone.
        buffer.m_252986_(matrix, 0, h, 0).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        buffer.m_252986_(matrix, w, h, 0).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        buffer.m_252986_(matrix, w, 0, 0).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        buffer.m_252986_(matrix, 0, 0, 0).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        Tesselator.m_85913_().m_85914_();
        // Restores the depth, blend and shader state changed above so later GUI rendering is
        // unaffected.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::m_172817_);
    }

    /**
     * Shared pulse clock for every slot, in seconds: game time wrapped to a
     * fixed period, plus the partial tick to keep it smooth between ticks.
     * Game time is frozen while paused, so the effect freezes with it.
     */
    private static float time(@NotNull Minecraft mc) {
        if (mc.f_91073_ == null) {
            return 0.0f;
        }
        // Wrapping at 1,200,000 ticks (60,000 s at 20 ticks/s) keeps the float small enough to
        // still resolve fractions of a tick.
        float cyclic = (mc.f_91073_.m_46467_() % 1_200_000L) + mc.getPartialTick();
        return cyclic / 20.0f;
    }

    private static float id(@NotNull List<Slot> slots, int index) {
        return index < slots.size() ? slots.get(index).vignette.shaderId() : 0.0f;
    }

    private static float charge(@NotNull List<Slot> slots, int index) {
        return index < slots.size() ? slots.get(index).charge : 1.0f;
    }

    private static float envelope(@NotNull List<Slot> slots, int index) {
        return index < slots.size() ? slots.get(index).envelope : 0.0f;
    }

    /**
     * Sets the slot's color as RGBA, or all zeros for an empty slot.
     */
    private static void colorUniform(@NotNull ShaderInstance shader, int index, Slot slot) {
        String name = "PBEVigColor" + index;
        if (slot == null) {
            setUniform(shader, name, 0.0f, 0.0f, 0.0f, 0.0f);
            return;
        }
        // Reads color as 0xRRGGBB and ignores the top byte. For example, 0xFF8000 gives (1.0,
        // ~0.5, 0.0) with alpha fixed at 1.
        setUniform(shader, name,
                ((slot.color >> 16) & 0xFF) / 255.0f,
                ((slot.color >> 8) & 0xFF) / 255.0f,
                (slot.color & 0xFF) / 255.0f, 1.0f);
    }

    private static void setUniform(@NotNull ShaderInstance shader, @NotNull String name, float x, float y, float z, float w) {
        // A uniform the shader does not declare is skipped silently, so a name mismatch with the
        // shader files just drops that input.
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) {
            uniform.m_5805_(x, y, z, w);
        }
    }
}
