/*
 * Builds the compatible-attachment part of a weapon tooltip according to the configured client
 * mode. Depending on that mode it adds nothing, a hold-shift hint, the host's own lines, a count,
 * a timed page of names or a width-wrapped name list. append picks the path, and names turns
 * attachments into plain strings. appendWrapped packs those strings into lines measured with the
 * client font, caps them at a line limit and counts the names that did not fit.
 */
package org.bridatro.pointblankevents.client;

import com.vicmatskiv.pointblank.attachment.Attachment;
import com.vicmatskiv.pointblank.attachment.AttachmentHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;

/**
 * Client-side presentation of an {@link AttachmentHost}'s compatible attachment list.
 */
public enum AttachmentTooltipFormatter {;

    /**
     * The same separator is used both to measure width and to join names, so measured and rendered
     * lines match.
     */
    private static final String SEPARATOR = ", ";

    /**
     * Appends the compatible-attachment lines for {@code host} to {@code lines}.
     *
     * @param lines    the tooltip lines under construction
     * @param host     the host whose compatible attachments are listed
     * @param stack    the weapon the tooltip describes
     * @param detailed whether to list the attachments; otherwise a single hint is added
     */
    public static void append(final @NotNull List<Component> lines,
                              final @NotNull AttachmentHost host,
                              final @NotNull ItemStack stack,
                              final boolean detailed) {
        final PBEventsClientConfig.AttachmentTooltipMode mode = PBEventsClientConfig.attachmentTooltipMode();
        // HIDDEN adds no lines at all, and neither does an empty attachment list below.
        if (mode == PBEventsClientConfig.AttachmentTooltipMode.HIDDEN) {
            return;
        }

        Collection<Attachment> attachments = host.getCompatibleAttachments();
        if (attachments.isEmpty()) {
            return;
        }

        // Without detail, every non-hidden mode shows the same spacer and hint, LIST included.
        if (!detailed) {
            lines.add(Component.m_237119_());
            lines.add(Component.m_237115_("message.pointblank.holdShiftForCompatibleAttachments")
                    .m_130940_(ChatFormatting.DARK_AQUA));
            return;
        }

        if (mode == PBEventsClientConfig.AttachmentTooltipMode.LIST) {
            appendVerbatim(lines, host, stack);
            return;
        }

        final List<String> names = names(attachments);
        final Font font = Minecraft.m_91087_().f_91062_;
        lines.add(Component.m_237119_());
        // COUNT shows only the header; any mode not named here, past HIDDEN and LIST handled
        // above, gets the header plus wrapped names limited by attachmentMaxLines.
        switch (mode) {
            case COUNT -> lines.add(header("label.pointblankevents.attachments.count", names.size()));
            case CYCLE -> appendCycle(lines, names, font);
            default -> {
                lines.add(header("label.pointblankevents.attachments.header", names.size()));
                appendWrapped(lines, names, font, PBEventsClientConfig.attachmentLineWidth(),
                        PBEventsClientConfig.attachmentMaxLines());
            }
        }
    }

    private static void appendVerbatim(final @NotNull List<Component> lines,
                                       final @NotNull AttachmentHost host,
                                       final @NotNull ItemStack stack) {
        lines.addAll(host.getCompatibleAttachmentTooltipLines(stack));
    }

    private static void appendCycle(final @NotNull List<Component> lines,
                                    final @NotNull List<String> names,
                                    final @NotNull Font font) {
        // Example: 23 names with a cycle count of 10 give perPage 10 and pages 22 / 10 + 1 = 3.
        // With 40 cycle ticks the period is 2000 ms, and floorMod keeps the page in 0..2. Page 2
        // shows names 20 to 22 under a header of 21, 23, 23.
        final int perPage = Math.min(PBEventsClientConfig.attachmentCycleCount(), names.size());
        final int pages = (names.size() - 1) / perPage + 1;
        final long periodMillis = PBEventsClientConfig.attachmentCycleTicks() * 50L;
        final int page = Math.floorMod(Util.m_137550_() / periodMillis, pages);
        final int from = page * perPage;
        final int to = Math.min(from + perPage, names.size());
        lines.add(Component.m_237110_("label.pointblankevents.attachments.header_window",
                from + 1, to, names.size()).m_130940_(ChatFormatting.WHITE));
        // The line cap equals perPage, and each wrapped line holds at least one of at most perPage
        // names, so a page never gets a remainder line.
        appendWrapped(lines, names.subList(from, to), font,
                PBEventsClientConfig.attachmentLineWidth(), perPage);
    }

    /**
     * Wraps greedily: a name starts a new line only when the line already holds a name and adding
     * the separator and name would pass maxWidth. A single name wider than maxWidth therefore
     * still sits alone and unbroken on its own line.
     */
    private static void appendWrapped(final @NotNull List<Component> lines,
                                      final @NotNull List<String> names,
                                      final @NotNull Font font,
                                      final int maxWidth,
                                      final int maxLines) {
        final List<String> wrapped = new ArrayList<>();
        final List<Integer> perLine = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int onLine = 0;
        for (String name : names) {
            if (onLine > 0 && font.m_92895_(current + SEPARATOR + name) > maxWidth) {
                wrapped.add(current.toString());
                perLine.add(onLine);
                current = new StringBuilder(name);
                onLine = 1;
                continue;
            }
            if (onLine > 0) {
                current.append(SEPARATOR);
            }
            current.append(name);
            onLine++;
        }
        if (onLine > 0) {
            wrapped.add(current.toString());
            perLine.add(onLine);
        }

        // perLine records how many names each line holds, so the remainder counts names rather
        // than lines: lines [A, B], [C], [D, E] with maxLines 2 show three names and report 2
        // more.
        final int used = Math.min(wrapped.size(), maxLines);
        int namesUsed = 0;
        for (int i = 0; i < used; i++) {
            lines.add(Component.m_237113_(wrapped.get(i)).m_130940_(ChatFormatting.AQUA));
            namesUsed += perLine.get(i);
        }
        final int remaining = names.size() - namesUsed;
        if (remaining > 0) {
            lines.add(Component.m_237110_("label.pointblankevents.attachments.more", remaining)
                    .m_130940_(ChatFormatting.DARK_AQUA));
        }
    }

    private static @NotNull MutableComponent header(final @NotNull String key, final int count) {
        return Component.m_237110_(key, count).m_130940_(ChatFormatting.WHITE);
    }

    /**
     * Keeps the collection's iteration order, which sets the order of names in every mode that
     * lists them.
     */
    private static @NotNull List<String> names(final @NotNull Collection<Attachment> attachments) {
        List<String> names = new ArrayList<>(attachments.size());
        for (Attachment attachment : attachments) {
            names.add(Component.m_237115_(attachment.m_5456_().m_5524_()).getString());
        }
        return names;
    }
}
