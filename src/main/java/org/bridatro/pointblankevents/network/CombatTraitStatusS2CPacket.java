/*
 * Server-to-client message that either clears the client's active combat trait display or sets it
 * to a name with up to 64 trait entries. An inactive message is written as a single false flag and
 * decodes back to clear(). An active one writes the name, the entry count and each entry's fields
 * in a fixed order, which decode reads back by position. Handling sets or clears the display on
 * the client main thread.
 */
package org.bridatro.pointblankevents.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.service.CombatTraitStatusDisplay;

public record CombatTraitStatusS2CPacket(
        boolean active,
        Component name,
        List<CombatRuleHandler.ActiveTraitEntry> entries)
{
    /**
     * Builds the inactive form; its name and empty entry list are never written, because encode
     * stops after the flag.
     */
    public static @NotNull CombatTraitStatusS2CPacket clear()
    {
        return new CombatTraitStatusS2CPacket(false, Component.m_237119_(), List.of());
    }

    public static void encode(@NotNull CombatTraitStatusS2CPacket msg, @NotNull FriendlyByteBuf buf)
    {
        buf.writeBoolean(msg.active());
        if (!msg.active()) return;

        buf.m_130083_(msg.name());
        // The 64-entry cap is repeated in decode, so both must change together.
        if (msg.entries().size() > 64)
            throw new IllegalArgumentException("Too many active combat trait entries");
        buf.m_130130_(msg.entries().size());
        for (CombatRuleHandler.ActiveTraitEntry entry : msg.entries())
        {
            buf.m_130085_(entry.traitId());
            buf.m_130130_(entry.stacks());
            buf.m_130130_(entry.maxStacks());
            buf.writeLong(entry.remainingTicks());
            buf.writeLong(entry.cooldownTicks());
            buf.writeLong(entry.cooldownTotalTicks());
            // The counter values and the duration total are clamped to zero before writing, so a
            // counter of -1 arrives as 0; stacks and tick fields are sent as given.
            buf.m_130130_(Math.max(0, entry.counterValue()));
            buf.m_130130_(Math.max(0, entry.counterMax()));
            buf.writeBoolean(entry.indefinite());
            buf.writeBoolean(entry.armed());
            buf.m_130103_(Math.max(0L, entry.durationTotalTicks()));
        }
    }

    public static @NotNull CombatTraitStatusS2CPacket decode(@NotNull FriendlyByteBuf buf)
    {
        if (!buf.readBoolean()) return clear();

        Component name = buf.m_130238_();
        int count = buf.m_130242_();
        if (count < 0 || count > 64)
            throw new IllegalArgumentException("Invalid active combat trait entry count: " + count);

        List<CombatRuleHandler.ActiveTraitEntry> entries = new ArrayList<>(count);
        // Java evaluates constructor arguments left to right, which matches the write order above,
        // so reordering either side or the record components breaks the stream.
        for (int i = 0; i < count; i++)
            entries.add(new CombatRuleHandler.ActiveTraitEntry(buf.m_130281_(), buf.m_130242_(),
                    buf.m_130242_(), buf.readLong(), buf.readLong(), buf.readLong(), buf.m_130242_(),
                    buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.m_130258_()));
        return new CombatTraitStatusS2CPacket(true, name, List.copyOf(entries));
    }

    public static void handle(@NotNull CombatTraitStatusS2CPacket msg, @NotNull Supplier<NetworkEvent.Context> supplier)
    {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() ->
        {
            if (msg.active())
                CombatTraitStatusDisplay.set(msg.name(), msg.entries());
            else
                CombatTraitStatusDisplay.clear();
        });
        ctx.setPacketHandled(true);
    }
}
