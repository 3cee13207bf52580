/*
 * Shows a tooltip of active combat traits when the mouse is over the combat trait effect's row in
 * an inventory effect panel. Three screen events work together each frame, in order. Render.Pre
 * clears panelDrawn, and RenderInventoryMobEffects records the panel offset and compact flag and
 * sets panelDrawn. Render.Post then rebuilds the row's rectangle from that state and, on a hit,
 * draws lines built from CombatTraitStatusDisplay entries. Post acts only in frames where the
 * panel event arrived uncanceled.
 */
package org.bridatro.pointblankevents.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventEffects;
import org.bridatro.pointblankevents.service.CombatTraitStatusDisplay;

/**
 * Adds a hover tooltip listing the active combat traits to the inventory effect panel.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public enum CombatTraitEffectTooltipHandler {
    ;

    /**
     * Hover box sizes for the wide and compact panel layouts; every row box uses PANEL_HEIGHT.
     */
    private static final int WIDE_PANEL_WIDTH = 120;
    private static final int COMPACT_PANEL_WIDTH = 32;
    private static final int PANEL_HEIGHT = 32;
    /**
     * State shared between the handlers, valid only for the current frame.
     */
    private static int horizontalOffset;
    private static boolean compact;
    private static boolean panelDrawn;

    @SubscribeEvent
    public static void onRenderPre(final ScreenEvent.Render.@NotNull Pre event) {
        // Cleared every frame; set again only if the effect panel is drawn this frame.
        panelDrawn = false;
    }

    @SubscribeEvent
    public static void onEffectPanelSized(final ScreenEvent.@NotNull RenderInventoryMobEffects event) {
        // A canceled panel leaves panelDrawn false, so no tooltip is shown this frame.
        if (event.isCanceled()) {
            return;
        }
        // Remember the rendered panel geometry for the hover check after rendering.
        horizontalOffset = event.getHorizontalOffset();
        compact = event.isCompact();
        panelDrawn = true;
    }

    @SubscribeEvent
    public static void onRenderPost(final ScreenEvent.Render.@NotNull Post event) {
        if (!panelDrawn || !PBEventsClientConfig.traitEffectHoverTooltip()) {
            return;
        }

        // The screen's getGuiTop is used below as the top of the first row.
        if (!(event.getScreen() instanceof EffectRenderingInventoryScreen<?> screen)) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }

        Collection<MobEffectInstance> allEffects = minecraft.f_91074_.m_21220_();

        // Mirror the panel's visibility filter, ordering and spacing to locate the trait's row.
        List<MobEffectInstance> renderedEffects = allEffects.stream()
                .filter(ForgeHooksClient::shouldRenderEffect)
                .sorted()
                .toList();

        // The trait effect's position among the rendered effects gives its row; if it is absent,
        // no tooltip is shown.
        int traitIndex = indexOfCombatTrait(renderedEffects);

        if (traitIndex < 0) return;
        // More than five effects compress the spacing: seven give 132 / 6 = 22 pixels per row,
        // while five or fewer use 33. Example: index 2 with 33 spacing puts the row at guiTop +
        // 66.
        int verticalSpacing = allEffects.size() > 5 ? 132 / (allEffects.size() - 1) : 33;
        int x = horizontalOffset;
        int y = screen.getGuiTop() + traitIndex * verticalSpacing;
        int width = compact ? COMPACT_PANEL_WIDTH : WIDE_PANEL_WIDTH;

        int mouseX = event.getMouseX();
        int mouseY = event.getMouseY();
        if (mouseX < x || mouseX > x + width || mouseY < y || mouseY > y + PANEL_HEIGHT) {
            return;
        }

        List<Component> lines = describe();
        if (lines.isEmpty()) return;

        event.getGuiGraphics().m_280666_(minecraft.f_91062_, lines, mouseX, mouseY);
    }

    /**
     * Compares by identity with the registered effect instance.
     */
    private static int indexOfCombatTrait(final @NotNull List<MobEffectInstance> effects) {
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).m_19544_() == PBEventEffects.COMBAT_TRAIT.get()) return i;
        }
        return -1;
    }

    /**
     * Returns the header plus one line per entry whose trait has a client display; entries without
     * one are skipped. If none remain, the empty list keeps the header from showing alone.
     */
    private static @NotNull List<Component> describe() {
        List<CombatRuleHandler.ActiveTraitEntry> entries = CombatTraitStatusDisplay.entries();
        if (entries.isEmpty()) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>(entries.size() + 1);
        lines.add(Component.m_237115_("label.pointblankevents.combat_trait.header")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        for (CombatRuleHandler.ActiveTraitEntry entry : entries) {
            PBEventCombatTraits.TraitDisplay display = PBEventCombatTraits.clientDisplay(entry.traitId());
            if (display == null) {
                continue;
            }
            lines.add(Component.m_237113_("◆ ")
                    .m_130938_(style -> style.m_178520_(display.color()))
                    .m_7220_(display.name())
                    .m_7220_(Component.m_237113_(status(entry)).m_130940_(ChatFormatting.GRAY)));
        }
        return lines.size() > 1 ? List.copyOf(lines) : List.of();
    }

    /**
     * A counter takes precedence over stacks, and stacks show only when the maximum exceeds 1. A
     * remaining time of 0 still shows while a negative one is hidden, and cooldown shows only when
     * positive. Example: counter 3/5, 70 remaining and 40 cooldown ticks give "  3/5  3.5s  ⟳
     * 2.0s".
     */
    private static @NotNull String status(final @NotNull CombatRuleHandler.ActiveTraitEntry entry) {
        StringBuilder builder = new StringBuilder();
        if (entry.counterMax() > 0) {
            builder.append("  ").append(entry.counterValue()).append('/').append(entry.counterMax());
        } else if (entry.stacks() > 0 && entry.maxStacks() > 1) {
            builder.append("  ").append(entry.stacks()).append('/').append(entry.maxStacks());
        }
        if (entry.remainingTicks() >= 0L) {
            builder.append("  ").append(seconds(entry.remainingTicks()));
        }
        if (entry.cooldownTicks() > 0L) {
            builder.append("  ⟳ ").append(seconds(entry.cooldownTicks()));
        }
        return builder.toString();
    }

    /**
     * Divides ticks by 20 and keeps one decimal, using Locale.ROOT so the decimal mark is a dot:
     * 70 ticks give 3.5s.
     */
    private static @NotNull String seconds(final long ticks) {
        return String.format(Locale.ROOT, "%.1fs", ticks / 20.0);
    }
}
