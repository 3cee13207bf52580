/*
 * Server-to-client message that sends the runtime state of combat trait rules. Each status holds a
 * trait id, rule id, active flag, stack counts, remaining and cooldown ticks, and a map of named
 * double variables. Encoding throws when the status list exceeds 256 or any variable map exceeds
 * 64; decoding checks the same limits and builds immutable copies. On the main thread the client
 * replaces its whole runtime state with the decoded list.
 */
package org.bridatro.pointblankevents.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.service.CombatTraitRuntimeState;

public record CombatTraitRuntimeS2CPacket(
        List<CombatRuleHandler.TraitRuntimeStatus> statuses)
{
    /**
     * Encode and decode both use these limits, decode through checked, so the two sides agree; a
     * list of 257 statuses fails on write.
     */
    private static final int MAX_STATUSES = 256;
    private static final int MAX_VARIABLES = 64;

    public static void encode(@NotNull CombatTraitRuntimeS2CPacket message,
            @NotNull FriendlyByteBuf buffer)
    {
        if (message.statuses().size() > MAX_STATUSES)
            throw new IllegalArgumentException(
                    "Too many combat trait runtime statuses");
        buffer.m_130130_(message.statuses().size());
        for (CombatRuleHandler.TraitRuntimeStatus status : message.statuses())
        {
            buffer.m_130085_(status.traitId());
            // The rule id and each variable name are written with a 128 length argument and read
            // with the same value, so both sides must keep these numbers equal.
            buffer.m_130072_(status.ruleId(), 128);
            buffer.writeBoolean(status.active());
            buffer.m_130130_(status.stacks());
            buffer.m_130130_(status.maxStacks());
            buffer.writeLong(status.remainingTicks());
            buffer.writeLong(status.cooldownTicks());
            buffer.writeLong(status.cooldownTotalTicks());
            // This check sits inside the loop, so a status with too many variables throws after
            // earlier statuses are already written.
            if (status.variables().size() > MAX_VARIABLES)
                throw new IllegalArgumentException(
                        "Too many combat trait runtime variables");
            buffer.m_130130_(status.variables().size());
            // Variables are written in the map's iteration order. Decode keeps wire order while
            // reading, but Map.copyOf does not keep it.
            status.variables().forEach((name, value) ->
            {
                buffer.m_130072_(name, 128);
                buffer.writeDouble(value);
            });
        }
    }

    public static @NotNull CombatTraitRuntimeS2CPacket decode(
            @NotNull FriendlyByteBuf buffer)
    {
        int count = checked(buffer.m_130242_(), MAX_STATUSES, "statuses");
        List<CombatRuleHandler.TraitRuntimeStatus> statuses =
                new ArrayList<>(count);
        for (int i = 0; i < count; i++)
        {
            ResourceLocation traitId = buffer.m_130281_();
            String ruleId = buffer.m_130136_(128);
            boolean active = buffer.readBoolean();
            int stacks = buffer.m_130242_();
            int maxStacks = buffer.m_130242_();
            long remaining = buffer.readLong();
            long cooldown = buffer.readLong();
            long cooldownTotal = buffer.readLong();
            int variableCount = checked(buffer.m_130242_(), MAX_VARIABLES,
                    "variables");
            Map<String, Double> variables = new LinkedHashMap<>();
            for (int v = 0; v < variableCount; v++)
                variables.put(buffer.m_130136_(128), buffer.readDouble());
            statuses.add(new CombatRuleHandler.TraitRuntimeStatus(traitId,
                    ruleId, active, stacks, maxStacks, remaining, cooldown,
                    cooldownTotal, Map.copyOf(variables)));
        }
        return new CombatTraitRuntimeS2CPacket(List.copyOf(statuses));
    }

    public static void handle(@NotNull CombatTraitRuntimeS2CPacket message,
            @NotNull Supplier<NetworkEvent.Context> contextSupplier)
    {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> CombatTraitRuntimeState.replace(
                message.statuses()));
        context.setPacketHandled(true);
    }

    /**
     * Returns the value unchanged when it lies between 0 and maximum inclusive, and throws
     * otherwise; for example, 65 variables throws with the label "variables".
     */
    private static int checked(int value, int maximum, @NotNull String label)
    {
        if (value < 0 || value > maximum)
            throw new IllegalArgumentException(
                    "Invalid combat trait runtime " + label + " count: "
                    + value);
        return value;
    }
}
