/*
 * Server-to-client message that sends a hold length in ticks for some ability inputs. Encoding
 * writes the entry count, then ordinal and tick pairs. Decoding checks the count against the
 * number of inputs, each ordinal against the enum and each length against the allowed hold range,
 * then builds an EnumMap. The client applies the map on its main thread.
 */
package org.bridatro.pointblankevents.network;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventAbilities;

public record AbilityInputCatalogS2CPacket(Map<PBEventAbilities.AbilityInput, Integer> holdTicks)
{
    public static void encode(@NotNull AbilityInputCatalogS2CPacket message, @NotNull FriendlyByteBuf buffer)
    {
        buffer.m_130130_(message.holdTicks().size());
        for (Map.Entry<PBEventAbilities.AbilityInput, Integer> entry : message.holdTicks().entrySet())
        {
            buffer.m_130130_(entry.getKey().ordinal());
            buffer.m_130130_(entry.getValue());
        }
    }

    public static @NotNull AbilityInputCatalogS2CPacket decode(@NotNull FriendlyByteBuf buffer)
    {
        PBEventAbilities.AbilityInput[] inputs = PBEventAbilities.AbilityInput.values();
        int count = buffer.m_130242_();
        // A count above the number of inputs cannot come from this encoder, because map keys are
        // unique; the check also caps the loop before any entry is read.
        if (count < 0 || count > inputs.length) throw new IllegalArgumentException("Invalid ability input count: " + count);

        Map<PBEventAbilities.AbilityInput, Integer> holdTicks = new EnumMap<>(PBEventAbilities.AbilityInput.class);
        for (int index = 0; index < count; index++)
        {
            int ordinal = buffer.m_130242_();
            if (ordinal < 0 || ordinal >= inputs.length) throw new IllegalArgumentException("Invalid ability input ordinal: " + ordinal);
            int ticks = buffer.m_130242_();
            if (ticks < PBEventAbilities.MIN_HOLD_TICKS || ticks > PBEventAbilities.MAX_HOLD_TICKS) throw new IllegalArgumentException("Invalid ability hold length: " + ticks);
            // A repeated ordinal overwrites the earlier entry, so the last value read wins.
            holdTicks.put(inputs[ordinal], ticks);
        }
        return new AbilityInputCatalogS2CPacket(holdTicks);
    }

    public static void handle(@NotNull AbilityInputCatalogS2CPacket message, @NotNull Supplier<NetworkEvent.Context> contextSupplier)
    {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> PBEventAbilities.applyClientInputs(message.holdTicks()));
        context.setPacketHandled(true);
    }
}
