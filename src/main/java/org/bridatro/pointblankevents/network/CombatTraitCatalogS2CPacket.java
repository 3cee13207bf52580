/*
 * Server-to-client message that syncs the combat trait catalog: trait display data keyed by id,
 * plus bindings from a source id to item ids, tag ids and trait ids. Encoding checks each
 * collection against the PBEventCombatTraits protocol limits and throws when one is exceeded.
 * Decoding reads the same fields in the same order, rechecks every count and clamps the tier. The
 * decoded snapshot holds immutable copies and is applied on the client main thread. The private
 * helpers share a layout of a count followed by elements for id lists, and a flag followed by a
 * value for nullable components.
 */
package org.bridatro.pointblankevents.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;

public record CombatTraitCatalogS2CPacket(PBEventCombatTraits.ClientSnapshot snapshot)
{
    public static void encode(@NotNull CombatTraitCatalogS2CPacket msg, @NotNull FriendlyByteBuf buf)
    {
        Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> displays = msg.snapshot().displays();
        // Both top-level sizes are checked before anything is written, so an oversized catalog
        // fails before the buffer is touched.
        if (displays.size() > PBEventCombatTraits.MAX_SYNCED_TRAITS || msg.snapshot().bindings().size() > PBEventCombatTraits.MAX_SYNCED_BINDINGS)
            throw new IllegalArgumentException("Combat trait catalog exceeds protocol limits");

        buf.m_130130_(displays.size());
        for (Map.Entry<ResourceLocation, PBEventCombatTraits.TraitDisplay> entry : displays.entrySet())
        {
            PBEventCombatTraits.TraitDisplay display = entry.getValue();
            // Per-trait checks run inside the loop, so a trait with too many detail or technical
            // lines throws after earlier traits are already written.
            if (display.details().size() > PBEventCombatTraits.MAX_SYNCED_DETAILS_PER_TRAIT)
                throw new IllegalArgumentException("Combat trait has too many tooltip lines: " + entry.getKey());
            buf.m_130085_(entry.getKey());
            buf.m_130083_(display.name());
            buf.writeInt(display.color());
            // A presence flag comes before the optional icon id; decode reads the flag first and
            // leaves icon null when the flag is false.
            buf.writeBoolean(display.icon() != null);
            if (display.icon() != null) buf.m_130085_(display.icon());
            writeOptionalComponent(buf, display.summary());
            writeOptionalComponent(buf, display.flavor());
            // Enum styles go out as ordinals, so client and server must list their constants in
            // the same order.
            buf.m_130130_(display.counter().ordinal());
            buf.m_130130_(display.shape().ordinal());
            buf.m_130130_(display.countdown().ordinal());
            buf.m_130130_(display.tier());
            buf.m_130130_(display.vignette().ordinal());
            buf.m_130130_(display.details().size());
            for (Component line : display.details()) buf.m_130083_(line);
            if (display.technicalDetails().size() > PBEventCombatTraits.MAX_SYNCED_DETAILS_PER_TRAIT)
                throw new IllegalArgumentException("Combat trait has too many technical tooltip lines: " + entry.getKey());
            buf.m_130130_(display.technicalDetails().size());
            for (Component line : display.technicalDetails()) buf.m_130083_(line);
        }

        // Bindings follow all displays. Each binding writes its source, then three counted id
        // lists; items and tags share one limit and traits use another.
        buf.m_130130_(msg.snapshot().bindings().size());
        for (PBEventCombatTraits.Binding binding : msg.snapshot().bindings())
        {
            buf.m_130085_(binding.source());
            writeIds(buf, binding.items(), PBEventCombatTraits.MAX_SYNCED_TARGETS_PER_BINDING);
            writeIds(buf, binding.tags(), PBEventCombatTraits.MAX_SYNCED_TARGETS_PER_BINDING);
            writeIds(buf, binding.traits(), PBEventCombatTraits.MAX_SYNCED_TRAITS_PER_BINDING);
        }
    }

    public static @NotNull CombatTraitCatalogS2CPacket decode(@NotNull FriendlyByteBuf buf)
    {
        // Every count is read through readCount, which throws on a negative value or one over the
        // limit before any list is sized from it.
        int traitCount = readCount(buf, PBEventCombatTraits.MAX_SYNCED_TRAITS, "traits");
        // LinkedHashMap keeps wire order while building, but the final Map.copyOf does not promise
        // any iteration order.
        Map<ResourceLocation, PBEventCombatTraits.TraitDisplay> displays = new LinkedHashMap<>();
        for (int i = 0; i < traitCount; i++)
        {
            ResourceLocation id = buf.m_130281_();
            Component name = buf.m_130238_();
            int color = buf.readInt();
            ResourceLocation icon = buf.readBoolean() ? buf.m_130281_() : null;
            Component summary = readOptionalComponent(buf);
            Component flavor = readOptionalComponent(buf);
            PBEventCombatTraits.TraitCounterStyle counter =
                    PBEventCombatTraits.TraitCounterStyle.byOrdinal(buf.m_130242_());
            PBEventCombatTraits.TraitBadgeShape shape =
                    PBEventCombatTraits.TraitBadgeShape.byOrdinal(buf.m_130242_());
            PBEventCombatTraits.TraitCountdownStyle countdown =
                    PBEventCombatTraits.TraitCountdownStyle.byOrdinal(buf.m_130242_());
            // The tier is clamped rather than rejected: -2 becomes 0, and a value above MAX_TIER
            // becomes MAX_TIER.
            int tier = Math.min(PBEventCombatTraits.MAX_TIER, Math.max(0, buf.m_130242_()));
            PBEventCombatTraits.TraitVignette vignette =
                    PBEventCombatTraits.TraitVignette.byOrdinal(buf.m_130242_());
            int detailCount = readCount(buf, PBEventCombatTraits.MAX_SYNCED_DETAILS_PER_TRAIT, "trait details");
            List<Component> details = new ArrayList<>(detailCount);
            for (int line = 0; line < detailCount; line++) details.add(buf.m_130238_());
            int technicalCount = readCount(buf, PBEventCombatTraits.MAX_SYNCED_DETAILS_PER_TRAIT, "technical trait details");
            List<Component> technical = new ArrayList<>(technicalCount);
            for (int line = 0; line < technicalCount; line++) technical.add(buf.m_130238_());
            // A duplicate trait id in the stream replaces the earlier display, because put
            // overwrites.
            displays.put(id, new PBEventCombatTraits.TraitDisplay(id, name, color, icon, summary, flavor,
                    counter, shape, countdown, tier, vignette, List.copyOf(details), List.copyOf(technical)));
        }

        int bindingCount = readCount(buf, PBEventCombatTraits.MAX_SYNCED_BINDINGS, "bindings");
        List<PBEventCombatTraits.Binding> bindings = new ArrayList<>(bindingCount);
        for (int i = 0; i < bindingCount; i++)
        {
            ResourceLocation source = buf.m_130281_();
            Set<ResourceLocation> items = readIds(buf, PBEventCombatTraits.MAX_SYNCED_TARGETS_PER_BINDING);
            Set<ResourceLocation> tags = readIds(buf, PBEventCombatTraits.MAX_SYNCED_TARGETS_PER_BINDING);
            // Traits are read as a set, so repeated trait ids collapse to one. Set.copyOf has no
            // fixed order, so the decoded trait list may not match the written order.
            List<ResourceLocation> traits = List.copyOf(readIds(buf, PBEventCombatTraits.MAX_SYNCED_TRAITS_PER_BINDING));
            bindings.add(new PBEventCombatTraits.Binding(source, items, tags, traits));
        }
        return new CombatTraitCatalogS2CPacket(new PBEventCombatTraits.ClientSnapshot(
                Map.copyOf(displays), List.copyOf(bindings)));
    }

    public static void handle(@NotNull CombatTraitCatalogS2CPacket msg, @NotNull Supplier<NetworkEvent.Context> supplier)
    {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> PBEventCombatTraits.applyClientSnapshot(msg.snapshot()));
        ctx.setPacketHandled(true);
    }

    /**
     * The ids are copied into a list first, so the size is known for both the limit check and the
     * count prefix before each id is written.
     */
    private static void writeIds(@NotNull FriendlyByteBuf buf,
            @NotNull Iterable<ResourceLocation> ids, int maximum)
    {
        List<ResourceLocation> copy = new ArrayList<>();
        for (ResourceLocation id : ids) copy.add(id);
        if (copy.size() > maximum)
            throw new IllegalArgumentException("Combat trait ID collection exceeds protocol limit");
        buf.m_130130_(copy.size());
        for (ResourceLocation id : copy) buf.m_130085_(id);
    }

    /**
     * Reads a checked count of ids; the LinkedHashSet drops duplicates and the result is an
     * immutable copy.
     */
    private static @NotNull Set<ResourceLocation> readIds(@NotNull FriendlyByteBuf buf, int maximum)
    {
        int count = readCount(buf, maximum, "resource IDs");
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) ids.add(buf.m_130281_());
        return Set.copyOf(ids);
    }

    /**
     * The label only names the collection in the exception message; a bindings count of -1 gives
     * "Invalid combat trait bindings count: -1".
     */
    private static int readCount(@NotNull FriendlyByteBuf buf, int maximum, @NotNull String label)
    {
        int count = buf.m_130242_();
        if (count < 0 || count > maximum)
            throw new IllegalArgumentException("Invalid combat trait " + label + " count: " + count);
        return count;
    }

    /**
     * A boolean flag marks whether the component follows; readOptionalComponent mirrors this and
     * returns null when the flag is false.
     */
    private static void writeOptionalComponent(@NotNull FriendlyByteBuf buf, Component component)
    {
        buf.writeBoolean(component != null);
        if (component != null) buf.m_130083_(component);
    }

    private static Component readOptionalComponent(@NotNull FriendlyByteBuf buf)
    {
        return buf.readBoolean() ? buf.m_130238_() : null;
    }
}
