/*
 * Builds and draws a scrollable panel of combat-trait rows beside a container screen. Each frame,
 * layout rebuilds the rows by joining the player's trait definitions with the HUD status entries
 * and runtime statuses. It then picks a side and size and clamps the scroll offset. render,
 * renderTooltip, scroll, contains and rowAt all read that geometry, so they draw nothing or report
 * no hit until a layout has succeeded. The rows, scroll offset and bounds are instance state
 * shared by these calls, and the scroll offset survives between frames while layout re-clamps it.
 */
package org.bridatro.pointblankevents.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatTraitRuntimeState;
import org.bridatro.pointblankevents.service.CombatTraitStatusDisplay;

/**
 * The in-inventory trait panel: one row per known trait with a shape badge,
 * name, summary, live state and cooldown.
 *
 * <p>The panel sits beside the container GUI on the configured side
 * ({@link PBEventsClientConfig#traitSidebarSide()}); if that side has no room
 * no sidebar is drawn. It vertically centres on the inventory and rows scroll
 * past {@link PBEventsClientConfig#traitSidebarMaxRows()}. Names too long for
 * the row ellipsize; the mouse wheel scrolls the panel while hovering it.
 */
public final class CombatTraitSidebar {

    /** One on-screen row: everything needed to render it, no live refs. */
    private record Row(PBEventCombatTraits.TraitDisplay display, boolean active, boolean armed,
                       int stacks, int maxStacks, long remainingTicks, long cooldownTicks,
                       long cooldownTotalTicks, int counterValue, int counterMax, double scaledDamage) {}

    /**
     * Pixel sizes. A row holds a badge plus two text lines, and layout derives the panel height as
     * HEADER_HEIGHT + visibleRows * ROW_HEIGHT + PADDING.
     */
    private static final int ROW_HEIGHT = 26;
    private static final int LINE_HEIGHT = 9;
    private static final int HEADER_HEIGHT = 14;
    private static final int PADDING = 4;
    private static final int SCROLLBAR_WIDTH = 3;
    private static final int GUI_GAP = 6;

    /**
     * Colors are packed ARGB; the top byte is alpha, which fade scales for rows that are not
     * active.
     */
    private static final int BACKGROUND = 0xD0100010;
    private static final int BORDER = 0xFF432B5B;
    private static final int ROW_ACTIVE = 0x40C084FC;
    private static final int ROW_ARMED = 0x55F2C879;
    private static final int ROW_HOVER = 0x60FFFFFF;
    private static final int BADGE_BACKDROP = 0x88000000;
    private static final int RIM_COLOR = 0x50FFFFFF;
    private static final int ARMED_RIM_COLOR = 0xF0FFFFFF;
    private static final float RIM_THICKNESS = 1f;
    private static final float ARMED_RIM_THICKNESS = 2f;
    private static final int ARMED_TEXT = 0xFFF2C879;
    private static final int COOLDOWN_GRAY = 0x9E606064;
    /** Icon brightness while the trait is cooling down. */
    private static final float COOLDOWN_BRIGHTNESS = 0.55f;
    /** Dim passive/idle so only live and armed traits read as bright. */
    private static final float DIM_BRIGHTNESS = 0.45f;
    /**
     * Alpha factor applied to every badge layer of a row that is not active.
     */
    private static final float IDLE_ALPHA = 0.7f;

    /**
     * Rebuilt by collect on every layout and sorted armed, active, cooling, rest; rowAt returns
     * indices into this list.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Index of the first visible row. It is kept across frames and clamped to
     * 0..rows.size()-visibleRows by layout and scroll.
     */
    private int scroll;
    /**
     * Panel bounds in screen pixels, meaningful only while laidOut is true.
     */
    private int left;
    private int top;
    private int width;
    private int height;
    private int visibleRows;
    /**
     * Cleared at the start of every layout and set only when layout finishes, so a failed layout
     * hides the panel and disables every hit test.
     */
    private boolean laidOut;

    /**
     * Measures and lays out the panel for the given screen. Must run before
     * {@link #render} each frame (screen size and inventory position change).
     * @return false if no sidebar should be drawn (disabled, no traits, or no
     *         side has room)
     */
    public boolean layout(@NotNull AbstractContainerScreen<?> screen, @NotNull Player player) {
        // Reset first so that every early return below leaves the panel hidden.
        laidOut = false;
        if (!PBEventsClientConfig.traitSidebarEnabled()) {
            return false;
        }
        // Rows are rebuilt before any geometry is computed, so an empty trait list hides the
        // panel.
        collect(player);
        if (rows.isEmpty()) {
            return false;
        }
        this.width = PBEventsClientConfig.traitSidebarWidth();

        int guiLeft = screen.getGuiLeft();
        int guiRight = guiLeft + screen.getXSize();
        // Room on each side already excludes the gap, so the panel fits exactly when room >=
        // width.
        int leftRoom = guiLeft - GUI_GAP;
        int rightRoom = screen.f_96543_ - guiRight - GUI_GAP;
        // AUTO prefers the left side when it fits or has at least as much room.
        boolean useLeft = switch (PBEventsClientConfig.traitSidebarSide()) {
            // LEFT and RIGHT never fall back to the other side. For AUTO, with width 120, leftRoom
            // 100 and rightRoom 80, left is chosen, then fails the fit test below, and no panel is
            // drawn.
            case LEFT -> true;
            case RIGHT -> false;
            case AUTO -> leftRoom >= width || leftRoom >= rightRoom;
        };
        if (useLeft) {
            if (leftRoom < width) return false;
            // Puts the panel's right edge GUI_GAP pixels left of the GUI.
            this.left = guiLeft - GUI_GAP - width;
        } else {
            if (rightRoom < width) return false;
            this.left = guiRight + GUI_GAP;
        }

        int maxRows = Math.min(PBEventsClientConfig.traitSidebarMaxRows(), rows.size());
        // Leave a margin so a tall panel never runs off the screen.
        int roomRows = Math.max(1, (screen.f_96544_ - HEADER_HEIGHT - 8 - 20) / ROW_HEIGHT);
        // Example: a screen height of 240 gives (240-14-8-20)/26 = 7 rows of room, so with a
        // configured maximum of 10 and 12 rows, 7 are shown. At least one row is always kept.
        this.visibleRows = Math.max(1, Math.min(maxRows, roomRows));
        // Seven visible rows give 14 + 182 + 4 = 200 pixels.
        this.height = HEADER_HEIGHT + visibleRows * ROW_HEIGHT + PADDING;
        // Centred on the inventory's vertical extent, but never placed above y = 4.
        this.top = Math.max(4, screen.getGuiTop() + (screen.getYSize() - height) / 2);
        // The remembered scroll is re-clamped because the row count or room may have shrunk since
        // the last frame. visibleRows never exceeds rows.size(), so the upper bound is never
        // negative.
        this.scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows));
        laidOut = true;
        return true;
    }

    /**
     * Draws the background, the border, a header with the row count, the window of rows starting
     * at scroll, and the scrollbar. It does nothing unless the last layout succeeded.
     */
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        if (!laidOut) return;
        Minecraft mc = Minecraft.m_91087_();

        graphics.m_280509_(left, top, left + width, top + height, BACKGROUND);
        graphics.m_280637_(left, top, width, height, BORDER);

        // Header with the trait count.
        Component header = Component.m_237110_("label.pointblankevents.combat_trait.sidebar",
                        rows.size())
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
        graphics.m_280614_(mc.f_91062_, header, left + PADDING, top + PADDING, 0xFFFFFFFF, false);

        // Hover is resolved to a row index once, so only that row gets the highlight.
        int hovered = rowAt(mouseX, mouseY);
        for (int i = 0; i < visibleRows; i++) {
            int index = scroll + i;
            if (index >= rows.size()) break;
            renderRow(graphics, mc, rows.get(index), i, index == hovered);
        }
        renderScrollbar(graphics);
    }

    /**
     * Draws one row. The slot (its position within the visible window) sets the y offset, and the
     * row supplies the content.
     */
    private void renderRow(@NotNull GuiGraphics graphics, @NotNull Minecraft mc, @NotNull Row row,
                           int slot, boolean hovered) {
        int rowTop = top + HEADER_HEIGHT + slot * ROW_HEIGHT;
        // Text stops short of the scrollbar column, so the right-aligned state text never overlaps
        // it.
        int rowRight = left + width - PADDING - SCROLLBAR_WIDTH;
        int badgeSize = CombatTraitIconRenderer.BADGE_DIAMETER;
        int badgeLeft = left + PADDING;
        int badgeTop = rowTop + 3;

        // An armed row gets the warm background instead of the active one, and hover is layered on
        // top of either.
        if (row.armed()) {
            graphics.m_280509_(left + 1, rowTop, left + width - 1, rowTop + ROW_HEIGHT, ROW_ARMED);
        } else if (row.active()) {
            graphics.m_280509_(left + 1, rowTop, left + width - 1, rowTop + ROW_HEIGHT, ROW_ACTIVE);
        }
        if (hovered) {
            graphics.m_280509_(left + 1, rowTop, left + width - 1, rowTop + ROW_HEIGHT, ROW_HOVER);
        }

        // Only active traits read at full brightness; cooling and idle ones
        // are dimmed.
        boolean cooling = row.cooldownTicks() > 0;
        // Active rows use 1.0, cooling rows that are not active use 0.55, and all others use 0.45.
        // An active row that also has a cooldown stays at full brightness but still gets the gray
        // overlay below.
        float brightness = row.active() ? 1f : (cooling ? COOLDOWN_BRIGHTNESS : DIM_BRIGHTNESS);
        float alpha = row.active() ? 1f : IDLE_ALPHA;
        PBEventCombatTraits.TraitBadgeShape shape = row.display().shape();
        int iconLeft = badgeLeft + 2;
        int iconTop = badgeTop + 2;
        float radius = badgeSize / 2f;
        // Dark backdrop, then the tinted trait icon on top of it.
        CombatTraitIconRenderer.drawFace(graphics, shape, iconLeft, iconTop, radius,
                fade(BADGE_BACKDROP, alpha));
        CombatTraitIconRenderer.drawIcon(graphics, shape, row.display().icon(),
                row.display().color(), iconLeft, iconTop, brightness, alpha);
        // Cooling: gray the face and draw the remaining-cooldown meter.
        if (cooling) {
            // The total is at least the remaining ticks, so the fill stays within 0..1. With 30 of
            // 100 ticks left it is 0.3; with a zero total and 30 left, 30 is used and the fill is
            // 1.0.
            long cooldownFull = Math.max(row.cooldownTicks(), row.cooldownTotalTicks());
            CombatTraitIconRenderer.drawFace(graphics, shape, iconLeft, iconTop, radius,
                    fade(COOLDOWN_GRAY, alpha));
            // The pip count follows the counter maximum when there is one, otherwise the stack
            // maximum.
            CombatTraitIconRenderer.drawCooldownMeter(graphics, shape, row.display().countdown(),
                    iconLeft, iconTop,
                    cooldownFull <= 0 ? 0f : (float) row.cooldownTicks() / cooldownFull, alpha,
                    CombatTraitIconRenderer.pipCount(
                            row.counterMax() > 0 ? row.counterMax() : row.maxStacks()));
        }
        // The inner radius is the outer radius minus the rim thickness, so an armed rim is twice
        // as thick and brighter.
        CombatTraitIconRenderer.drawRim(graphics, shape, iconLeft, iconTop,
                radius - (row.armed() ? ARMED_RIM_THICKNESS : RIM_THICKNESS),
                radius, fade(row.armed() ? ARMED_RIM_COLOR : RIM_COLOR, alpha));
        CombatTraitIconRenderer.drawTierStuds(graphics, shape, iconLeft, iconTop,
                row.display().tier(), row.display().color(), brightness, alpha);

        int textLeft = badgeLeft + badgeSize + PADDING;
        String state = state(row);
        // Reserves room for the state text plus a gap. It is zero when there is no state text, so
        // the name can use the full width.
        int stateWidth = state.isEmpty() ? 0 : mc.f_91062_.m_92895_(state) + PADDING;
        Component summary = row.display().summary();
        // Without a summary, the single name line is centred: (26-9)/2 = 8 pixels below the row
        // top. With a summary, the name sits at 4 and the summary one line below it.
        int nameTop = summary == null ? rowTop + (ROW_HEIGHT - LINE_HEIGHT) / 2 : rowTop + 4;
        // Ellipsize so an unexpectedly long name never overruns the state
        // text or the panel edge.
        Component name = ClientTextFit.ellipsize(mc.f_91062_, row.display().name(),
                Math.max(8, rowRight - textLeft - stateWidth));
        graphics.m_280614_(mc.f_91062_, name, textLeft, nameTop,
                // Bright text is for active traits only; the rest sit muted.
                row.active() ? 0xFFFFFFFF : 0xFF9A9A9A, false);
        if (!state.isEmpty()) {
            // Gold for armed, green for active, gray otherwise; the text is right-aligned to
            // rowRight on the name line.
            int stateColor = row.armed() ? ARMED_TEXT : (row.active() ? 0xFF7CE07C : 0xFF7A7A7A);
            graphics.m_280056_(mc.f_91062_, state, rowRight - mc.f_91062_.m_92895_(state), nameTop,
                    stateColor, false);
        }

        // The summary can use the full text width because the state text appears only on the name
        // line.
        if (summary != null) {
            graphics.m_280614_(mc.f_91062_,
                    ClientTextFit.ellipsize(mc.f_91062_, summary, Math.max(8, rowRight - textLeft)),
                    textLeft, nameTop + LINE_HEIGHT, 0xFF6E6E7A, false);
        }
    }

    private void renderScrollbar(@NotNull GuiGraphics graphics) {
        // Drawn only when the rows overflow the visible window.
        if (rows.size() <= visibleRows) return;
        int trackTop = top + HEADER_HEIGHT;
        int trackHeight = visibleRows * ROW_HEIGHT;
        int barLeft = left + width - PADDING - SCROLLBAR_WIDTH + 1;
        graphics.m_280509_(barLeft, trackTop, barLeft + SCROLLBAR_WIDTH, trackTop + trackHeight, 0x40FFFFFF);
        // Thumb height is proportional to the visible share, with an 8-pixel floor. Example: 7 of
        // 14 rows on a 182-pixel track give 91 pixels, leaving 91 pixels of travel split over 7
        // scroll steps, so scroll 7 puts the thumb at the bottom.
        int barHeight = Math.max(8, trackHeight * visibleRows / rows.size());
        int travel = trackHeight - barHeight;
        int maxScroll = rows.size() - visibleRows;
        int barTop = trackTop + (maxScroll <= 0 ? 0 : travel * scroll / maxScroll);
        graphics.m_280509_(barLeft, barTop, barLeft + SCROLLBAR_WIDTH, barTop + barHeight, 0xFFC084FC);
    }

    /**
     * Renders the tooltip for the hovered row. Shift reveals the trait
     * details, Control or Alt the technical mechanics.
     */
    public void renderTooltip(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        // The hovered index comes from rowAt, so nothing is drawn when the panel was not laid out
        // or the cursor is over no row.
        int hovered = rowAt(mouseX, mouseY);
        if (hovered < 0) return;
        Row row = rows.get(hovered);
        // When Shift and Control or Alt are held together, the technical lines replace the detail
        // lines.
        boolean technical = Screen.m_96637_() || Screen.m_96639_();
        boolean details = Screen.m_96638_();

        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("\u25c6 ").m_130938_(style -> style.m_178520_(row.display().color()))
                .m_7220_(row.display().name()));
        if (row.display().summary() != null) {
            lines.add(row.display().summary().m_6881_().m_130940_(ChatFormatting.GRAY));
        }
        // Flavor text appears only in the plain tooltip.
        if (row.display().flavor() != null && !details && !technical) {
            lines.add(row.display().flavor().m_6881_().m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        if (row.armed()) {
            lines.add(Component.m_237115_("label.pointblankevents.combat_trait.armed_hint")
                    .m_130940_(ChatFormatting.GOLD));
        }
        String state = state(row);
        // Armed rows show the armed hint above instead of the state line.
        if (!state.isEmpty() && !row.armed()) {
            lines.add(Component.m_237113_(state.trim()).m_130940_(ChatFormatting.GREEN));
        }
        if (details || technical) {
            lines.add(Component.m_237119_());
            lines.addAll(technical ? row.display().technicalDetails() : row.display().details());
        }
        // The plain tooltip invites Shift and the detail view invites Control; the technical view
        // adds no hint.
        if (!details && !technical) {
            lines.add(Component.m_237115_("label.pointblankevents.combat_trait.hold_shift")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        } else if (!technical) {
            lines.add(Component.m_237115_(
                    "label.pointblankevents.combat_trait.technical_hint_control")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        graphics.m_280666_(Minecraft.m_91087_().f_91062_, lines, mouseX, mouseY);
    }

    /** Mouse-wheel handling; consumes the event when over the panel. */
    public boolean scroll(double mouseX, double mouseY, double delta) {
        if (!laidOut || !contains((int) mouseX, (int) mouseY)) return false;
        // Over the panel with nothing to scroll, the event is still reported as consumed.
        if (rows.size() <= visibleRows) return true;
        int maxScroll = rows.size() - visibleRows;
        // Moves one row per wheel event whatever the delta's size, and a positive delta moves
        // toward the top. Example: scroll 3 with delta 2.0 becomes 2.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta)));
        return true;
    }

    public boolean contains(int mouseX, int mouseY) {
        // Hit test against the whole panel rectangle, header included; it is false whenever layout
        // has not succeeded.
        return laidOut && mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    /**
     * Maps a mouse position to a row index. It returns -1 outside the panel, in the bottom
     * padding, or past the last row. Example: with top 50 and mouseY 100, (100-50-14)/26 = 1, so
     * the row at scroll + 1 is returned.
     */
    private int rowAt(int mouseX, int mouseY) {
        if (!contains(mouseX, mouseY)) return -1;
        int slot = (mouseY - top - HEADER_HEIGHT) / ROW_HEIGHT;
        if (slot < 0 || slot >= visibleRows) return -1;
        int index = scroll + slot;
        return index < rows.size() ? index : -1;
    }

    /** Rebuilds rows: definitions joined with live runtime + HUD entries. */
    private void collect(@NotNull Player player) {
        rows.clear();
        // HUD entries keyed by trait; a later entry for the same trait replaces an earlier one.
        Map<ResourceLocation, CombatRuleHandler.ActiveTraitEntry> byTrait = new LinkedHashMap<>();
        for (CombatRuleHandler.ActiveTraitEntry entry : CombatTraitStatusDisplay.entries()) {
            byTrait.put(entry.traitId(), entry);
        }
        Map<ResourceLocation, CombatRuleHandler.TraitRuntimeStatus> runtime = new LinkedHashMap<>();
        Map<ResourceLocation, Double> scaled = new LinkedHashMap<>();
        for (CombatRuleHandler.TraitRuntimeStatus status : CombatTraitRuntimeState.statuses()) {
            // Several runtime statuses can share one trait. The one with the most stacks wins, and
            // on a tie the first one is kept.
            runtime.merge(status.traitId(), status,
                    (existing, candidate) -> candidate.stacks() > existing.stacks() ? candidate : existing);
            Double bonus = status.variables().get("scaled.damage");
            if (bonus != null) {
                // Keeps the largest scaled.damage value per trait. Traits without one default to
                // -1 below, which state() treats as no value.
                scaled.merge(status.traitId(), bonus, Math::max);
            }
        }
        // One row per trait from the player's collected displays. A HUD entry takes precedence
        // over a runtime status, which takes precedence over an idle default.
        for (PBEventCombatTraits.TraitDisplay display : CombatTraitCollector.forPlayer(player).values()) {
            double scaledDamage = scaled.getOrDefault(display.id(), -1d);
            CombatRuleHandler.ActiveTraitEntry live = byTrait.get(display.id());
            if (live != null) {
                // An armed trait counts as active.
                boolean armed = live.armed();
                // A HUD entry counts as active if it has a non-negative remaining time, has a
                // counter, runs indefinitely, or is armed.
                boolean active = live.remainingTicks() >= 0 || live.counterMax() > 0
                        || live.indefinite() || armed;
                rows.add(new Row(display, active, armed, live.stacks(), live.maxStacks(),
                        live.remainingTicks(), live.cooldownTicks(), live.cooldownTotalTicks(),
                        live.counterValue(), live.counterMax(), scaledDamage));
                continue;
            }
            CombatRuleHandler.TraitRuntimeStatus state = runtime.get(display.id());
            if (state != null) {
                rows.add(new Row(display, state.active(), false, state.stacks(), state.maxStacks(),
                        state.remainingTicks(), state.cooldownTicks(), state.cooldownTotalTicks(),
                        0, 0, scaledDamage));
                continue;
            }
            // In the idle row, -1 remaining ticks keeps state() from printing a duration.
            rows.add(new Row(display, false, false, 0, 0, -1, 0, 0, 0, 0, scaledDamage));
        }
        // Armed first, then active, then cooling, then the rest. The sort is
        // stable, so each group keeps the collected order.
        rows.sort(Comparator
                .comparing(Row::armed, Comparator.reverseOrder())
                .thenComparing(Row::active, Comparator.reverseOrder())
                .thenComparing(row -> row.cooldownTicks() > 0, Comparator.reverseOrder()));
    }

    /** The right-hand state text: counters, cooldowns, durations. */
    private static @NotNull String state(@NotNull Row row) {
        // Checks run in priority order and the first match wins: counter, cooldown while inactive,
        // stacks (only when the maximum is above 1), remaining time, armed label, then damage
        // bonus. Example: an inactive row with 40 cooldown ticks and 2/3 stacks shows 2.0s.
        if (row.counterMax() > 0) {
            return row.counterValue() + "/" + row.counterMax();
        }
        if (row.cooldownTicks() > 0 && !row.active()) {
            return seconds(row.cooldownTicks());
        }
        if (row.stacks() > 0 && row.maxStacks() > 1) {
            return row.stacks() + "/" + row.maxStacks();
        }
        if (row.remainingTicks() >= 0) {
            return seconds(row.remainingTicks());
        }
        if (row.armed()) {
            return Component.m_237115_("label.pointblankevents.combat_trait.armed").getString();
        }
        // The value is treated as a multiplier, so 1.25 prints +25% and 0.9 prints -10%.
        if (row.scaledDamage() >= 0) {
            // Passive damage traits: show the current bonus as a percentage.
            return percent(row.scaledDamage() - 1d);
        }
        return "";
    }

    private static @NotNull String seconds(long ticks) {
        // Converts ticks to seconds at 20 ticks per second with one decimal, so 50 ticks gives
        // 2.5s. Locale.ROOT keeps a decimal point regardless of the user's locale.
        return String.format(Locale.ROOT, "%.1fs", ticks / 20d);
    }

    private static @NotNull String percent(double fraction) {
        // Prints a signed whole percent, so zero shows as +0%.
        return String.format(Locale.ROOT, "%+.0f%%", fraction * 100d);
    }

    /** Multiplies a color's alpha channel for idle-state dimming. */
    private static int fade(int argb, float factor) {
        // Example: alpha 0x88 (136) times 0.7 rounds to 95. The result is clamped to 0..255, and
        // the RGB bits are kept unchanged.
        int alpha = Math.min(255, Math.max(0, Math.round(((argb >>> 24) & 0xFF) * factor)));
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }
}
