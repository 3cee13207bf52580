package org.bridatro.pointblankevents.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatTraitStatusDisplay;

/**
 * Draws the {@linkplain PBEventsClientConfig client-configurable} combat trait HUD: one 16px badge per
 * active trait, with a backdrop, the trait icon, a rim, cooldown and remaining meters, tier studs and
 * an optional counter label. The trait that is armed gets a thicker, pulsing rim.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public enum CombatTraitHudHandler {
    ;

    /** Distance in pixels between neighbouring cells. */
    private static final int CELL_PITCH = 26;
    /** Distance of the bottom-left anchor from the bottom edge. */
    private static final int BOTTOM_MARGIN = 62;
    /** Horizontal margin from the screen edge. */
    private static final int LEFT_MARGIN = 8;
    /** Default top margin for the top-left placement. */
    private static final int TOP_MARGIN = 8;
    /** Ticks over which a badge alpha-fades before it expires. */
    private static final float FADE_TICKS = 20F;
    /** Alpha at or below which a badge is not drawn at all. */
    private static final float MIN_ALPHA = 0.02F;
    /** Brightness of the icon and tier studs while the trait cools down. */
    private static final float COOLDOWN_BRIGHTNESS = 0.55F;
    /** Grey overlay drawn over a cooling-down badge. */
    private static final int COOLDOWN_GRAY = 0x9E606064;
    /** Translucent badge backdrop. */
    private static final int BACKDROP_COLOR = 0x88000000;
    /** Default rim — white at low alpha. */
    private static final int RIM_COLOR = 0x50FFFFFF;
    /** Default rim thickness. */
    private static final float RIM_THICKNESS = 1.0F;
    /** Counter label colour. */
    private static final int COUNTER_COLOR = 0xFFFFFFFF;

    /** Rim colour of an armed trait. */
    private static final int ARMED_RIM_COLOR = 0xF0FFFFFF;
    /** Thickness of the armed-move rim. */
    private static final float ARMED_RIM_THICKNESS = 2.0F;
    /** Armed-move pulse period in ticks. */
    private static final float ARMED_PULSE_TICKS = 26F;
    /** Lowest brightness of the armed rim pulse. */
    private static final float ARMED_PULSE_FLOOR = 0.45F;
    /** Brightness of the other traits while one move is armed. */
    private static final float UNARMED_BRIGHTNESS = 0.78F;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.@NotNull Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || !PBEventsClientConfig.traitHudEnabled()) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int max = PBEventsClientConfig.traitHudMaxIcons();

        List<Badge> badges = new ArrayList<>();
        for (CombatRuleHandler.ActiveTraitEntry entry : CombatTraitStatusDisplay.entries()) {
            // The cap counts only entries that have a client display. Entries without one never
            // take a slot, and a max of zero or less draws nothing.
            if (badges.size() >= max) {
                break;
            }
            PBEventCombatTraits.TraitDisplay display = PBEventCombatTraits.clientDisplay(entry.traitId());
            if (display != null) {
                badges.add(new Badge(display, entry));
            }
        }
        if (badges.isEmpty()) {
            return;
        }
        float subTick = CombatTraitStatusDisplay.subTick();
        float pulse = armedPulse(mc);
        boolean anyArmed = false;
        for (Badge badge : badges) {
            // Only capped badges count, so an armed trait beyond the cap does not dim the visible
            // ones.
            anyArmed |= badge.entry().armed();
        }
        PBEventsClientConfig.TraitHudAnchor anchor = PBEventsClientConfig.traitHudAnchor();
        for (int i = 0; i < badges.size(); i++) {
            Badge badge = badges.get(i);
            // A badge that has faded out keeps its index and leaves a gap, so the other badges do
            // not jump.
            float alpha = fadeAlpha(badge.entry(), subTick);
            if (alpha <= MIN_ALPHA) {
                continue;
            }
            int x = cellX(anchor, graphics, i);
            // Centring counts every capped badge, including faded ones, so the column stays still
            // while one fades.
            int y = cellY(anchor, graphics, i, badges.size());
            renderCell(graphics, mc, badge.display(), badge.entry(), x, y, alpha, pulse, anyArmed);
        }
    }

    /** Armed-move pulse brightness — a wave in [{@value #ARMED_PULSE_FLOOR}, 1], smoothed by the partial tick. */
    private static float armedPulse(@NotNull Minecraft mc) {
        // Without that object there is nothing to drive the pulse, so the armed rim stays at full
        // brightness.
        if (mc.f_91073_ == null) {
            return 1F;
        }
        // The literal 26 must match ARMED_PULSE_TICKS, or the wave jumps at each wrap. Phase runs
        // from 0 to just under 27, e.g. a count of 53 with partial tick 0.5 gives phase 1.5.
        float phase = mc.f_91073_.m_46467_() % 26L + mc.getPartialTick();
        float wave = 0.5F - 0.5F * Mth.m_14089_((float) (phase / ARMED_PULSE_TICKS * Math.PI * 2));
        // The wave is 0 at phase 0 and 1 at phase 13, so the result runs 0.45 → 1 → 0.45 over one
        // period.
        return ARMED_PULSE_FLOOR + (1F - ARMED_PULSE_FLOOR) * wave;
    }

    private record Badge(PBEventCombatTraits.TraitDisplay display, CombatRuleHandler.ActiveTraitEntry entry) {
    }

    /** Placement helpers for the configured anchor. */
    private static int cellX(PBEventsClientConfig.@NotNull TraitHudAnchor anchor, @NotNull GuiGraphics g, int i) {
        // The right anchor aligns the cell's right edge LEFT_MARGIN from the screen edge.
        int base = anchor == PBEventsClientConfig.TraitHudAnchor.MIDDLE_RIGHT
                ? g.m_280182_() - LEFT_MARGIN - CombatTraitIconRenderer.ICON_SIZE
                : LEFT_MARGIN;
        // Only horizontal anchors advance along x, and vertical ones use cellY's row offset
        // instead.
        int offset = anchor.isVertical() ? 0 : i * CELL_PITCH;
        return base + offset + PBEventsClientConfig.traitHudOffsetX();
    }

    private static int cellY(PBEventsClientConfig.@NotNull TraitHudAnchor anchor, @NotNull GuiGraphics g, int i, int count) {
        int base = switch (anchor) {
            case MIDDLE_LEFT, MIDDLE_RIGHT -> (g.m_280206_() - CombatTraitIconRenderer.ICON_SIZE) / 2;
            case BOTTOM_LEFT -> g.m_280206_() - BOTTOM_MARGIN;
            case TOP_LEFT -> TOP_MARGIN;
        };
        if (!anchor.isVertical()) {
            return base + PBEventsClientConfig.traitHudOffsetY();
        }
        // Vertical columns: centred anchors spread the column around the base, others grow down from it.
        int row = anchor.isCentred() ? i * CELL_PITCH - (count - 1) * CELL_PITCH / 2 : i * CELL_PITCH;
        return base + row + PBEventsClientConfig.traitHudOffsetY();
    }

    private static void renderCell(@NotNull GuiGraphics g, @NotNull Minecraft mc,
                                   @NotNull PBEventCombatTraits.TraitDisplay display,
                                   @NotNull CombatRuleHandler.ActiveTraitEntry entry,
                                   int x, int y, float alpha,
                                   float pulse, boolean anyArmed) {
        boolean cooling = entry.cooldownTicks() > 0L;
        boolean armed = entry.armed();
        PBEventCombatTraits.TraitBadgeShape shape = display.shape();
        PBEventCombatTraits.TraitCountdownStyle countdown = display.countdown();
        // Studs follow the counter max when there is one, otherwise the stack limit.
        int pips = CombatTraitIconRenderer.pipCount(entry.counterMax() > 0 ? entry.counterMax() : entry.maxStacks());
        CombatTraitIconRenderer.drawFace(g, shape, x, y, CombatTraitIconRenderer.BADGE_RADIUS, fade(BACKDROP_COLOR, alpha));
        // Cooldown dimming wins over the unarmed dimming. The armed trait itself stays at full
        // brightness.
        float brightness = cooling ? COOLDOWN_BRIGHTNESS
                : anyArmed && !armed ? UNARMED_BRIGHTNESS : 1F;
        CombatTraitIconRenderer.drawIcon(g, shape, display.icon(), display.color(), x, y, brightness, alpha);
        if (cooling) {
            CombatTraitIconRenderer.drawFace(g, shape, x, y, CombatTraitIconRenderer.BADGE_RADIUS, fade(COOLDOWN_GRAY, alpha));
            CombatTraitIconRenderer.drawCooldownMeter(g, shape, countdown, x, y,
                    cooldownFraction(entry), alpha, pips);
        }
        // Armed traits get a thicker, pulsing rim; all others the default rim.
        CombatTraitIconRenderer.drawRim(g, shape, x, y,
                CombatTraitIconRenderer.BADGE_RADIUS - (armed ? ARMED_RIM_THICKNESS : RIM_THICKNESS),
                CombatTraitIconRenderer.BADGE_RADIUS,
                fade(armed ? ARMED_RIM_COLOR : RIM_COLOR, armed ? alpha * pulse : alpha));
        // Coloured remaining trace: duration, counter or stack fill; hidden while cooling down.
        float remaining = cooling ? 0F : remainingFraction(entry);
        if (remaining > 0F) {
            CombatTraitIconRenderer.drawRemainingMeter(g, shape, countdown, x, y, remaining,
                    display.color(), alpha, pips);
        }
        CombatTraitIconRenderer.drawTierStuds(g, shape,
                x, y, display.tier(), display.color(), brightness, alpha);
        String counter = counterText(display, entry);
        if (counter != null) {
            g.m_280056_(mc.f_91062_, counter,
                    x + (CombatTraitIconRenderer.ICON_SIZE - mc.f_91062_.m_92895_(counter)) / 2,
                    y + CombatTraitIconRenderer.ICON_SIZE - 7,
                    fade(COUNTER_COLOR, alpha), true);
        }
    }

    /**
     * Fade-out alpha: timed traits ramp from 1 to 0 over the last {@value #FADE_TICKS} ticks before both
     * their duration and cooldown run out. Counter, indefinite and armed traits never fade.
     */
    private static float fadeAlpha(@NotNull CombatRuleHandler.ActiveTraitEntry entry, float subTick) {
        if (entry.counterMax() > 0 || entry.indefinite() || entry.armed()) {
            return 1F;
        }
        long timed = Math.max(0L, entry.remainingTicks());
        // Eviction waits for the later of duration and cooldown. With 5 ticks remaining and 30 of
        // cooldown there is no fade yet. With 10 and 0 at subTick 0.5, alpha is 9.5/20 = 0.475.
        long eviction = Math.max(timed, Math.max(0L, entry.cooldownTicks()));
        float ticksUntilEviction = eviction - subTick;
        // Negative tick counts clamp to 0, so alpha never goes below zero.
        return ticksUntilEviction >= FADE_TICKS ? 1F : Math.max(0F, ticksUntilEviction / FADE_TICKS);
    }

    /**
     * Remaining trace fraction: the remaining duration of a timed trait; otherwise the counter over its
     * max, or the stack count over the max stacks for multi-stack traits.
     */
    private static float remainingFraction(@NotNull CombatRuleHandler.ActiveTraitEntry entry) {
        // A running duration takes precedence over counter and stack fill.
        if (entry.remainingTicks() > 0L && entry.durationTotalTicks() > 0L) {
            return Math.min(1F, (float) entry.remainingTicks() / entry.durationTotalTicks());
        }
        if (entry.counterMax() > 0 && entry.counterValue() > 0) { // counter progress toward its max
            return Math.min(1F, (float) entry.counterValue() / entry.counterMax());
        }
        if (entry.maxStacks() > 1 && entry.stacks() > 0) {
            return Math.min(1F, (float) entry.stacks() / entry.maxStacks());
        }
        return 0F;
    }

    /**
     * Fraction of the cooldown still remaining.
     */
    private static float cooldownFraction(@NotNull CombatRuleHandler.ActiveTraitEntry entry) {
        long remaining = Math.max(0L, entry.cooldownTicks());
        // Total is at least the remaining ticks, so the fraction never exceeds 1. A total of zero
        // gives 0 without dividing.
        long total = Math.max(remaining, entry.cooldownTotalTicks());
        return total <= 0L ? 0F : (float) remaining / total;
    }

    /** Scales an ARGB colour's alpha by {@code alpha} (0..1). */
    private static int fade(int argb, float alpha) {
        // Example: backdrop alpha 0x88 = 136 at alpha 0.5 gives 68. The clamp keeps the result in
        // one byte when alpha lies outside 0..1.
        int a = Math.round(((argb >>> 24) & 0xFF) * alpha);
        return (Math.min(0xFF, Math.max(0, a)) << 24) | (argb & 0x00FFFFFF);
    }

    /** Counter label: "value/max" for stacks, "valuex" for multipliers, or null when there is nothing to show. */
    @Nullable
    private static String counterText(@NotNull PBEventCombatTraits.TraitDisplay display, @NotNull CombatRuleHandler.ActiveTraitEntry entry) {
        if (display.counter() == PBEventCombatTraits.TraitCounterStyle.NONE) {
            return null;
        }
        int value = entry.counterMax() > 0 ? entry.counterValue() : entry.stacks();
        int max = entry.counterMax() > 0 ? entry.counterMax() : entry.maxStacks();
        // A zero or negative count hides the label for every style.
        if (value <= 0) {
            return null;
        }
        return switch (display.counter()) {
            // A single-stack trait shows no "value/max" label, while a multiplier shows even when
            // its max is 1, e.g. "3x".
            case STACKS -> max > 1 ? value + "/" + max : null;
            case MULTIPLIER -> value + "x";
            case NONE -> null;
        };
    }
}
