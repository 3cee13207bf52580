/*
 * Syncs a map from item to gun-heat profile from server to client. encode turns each Item into its
 * registry id through ForgeRegistries.ITEMS, leaving out items without an id, then writes the
 * count and, per entry, the id followed by writeProfile. decode reads each id and profile and
 * keeps the entry only if the id is registered and readProfile returned a profile. It returns an
 * unmodifiable map, which handle passes to PBEventGunHeat.applyClientAssignments on the main
 * thread. readProfile always consumes a whole profile before deciding whether to drop it, which
 * keeps the buffer aligned for the next entry.
 */
package org.bridatro.pointblankevents.network;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventGunHeat;

public record GunHeatCatalogS2CPacket(Map<Item, PBEventGunHeat.Profile> assignments) {
    public static void encode(@NotNull GunHeatCatalogS2CPacket packet, @NotNull FriendlyByteBuf buffer) {
        // The cap is checked against the original map size, before unregistered items are removed.
        if (packet.assignments().size() > PBEventGunHeat.MAX_ASSIGNMENTS)
            throw new IllegalArgumentException("Gun heat catalog exceeds protocol limits");
        Map<ResourceLocation, PBEventGunHeat.Profile> named = new HashMap<>(packet.assignments().size());
        for (var entry : packet.assignments().entrySet()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(entry.getKey());
            // Items with no registry key are dropped here, so the count written next can be
            // smaller than assignments().size().
            if (id != null) named.put(id, entry.getValue());
        }
        buffer.m_130130_(named.size());
        for (var entry : named.entrySet()) {
            buffer.m_130085_(entry.getKey());
            writeProfile(buffer, entry.getValue());
        }
    }

    private static void writeProfile(@NotNull FriendlyByteBuf buffer, @NotNull PBEventGunHeat.Profile profile) {
        // Every numeric profile field goes out as a float, including graceShots, so values are
        // rounded to float precision.
        buffer.writeFloat((float) profile.max());
        buffer.writeFloat((float) profile.perShot());
        buffer.writeFloat((float) profile.coolingMultiplier());
        buffer.writeFloat((float) profile.coolingDelayTicks());
        buffer.writeFloat((float) profile.overHeatTicks());
        buffer.writeFloat((float) profile.graceShots());
        buffer.writeFloat((float) profile.graceMagFraction());
        buffer.writeInt(profile.color());
        PBEventGunHeat.Glow glow = profile.glow();
        // The glow and the display name each get a presence boolean, and their fields are written
        // only when that flag is true.
        buffer.writeBoolean(glow != null);
        if (glow != null) {
            buffer.writeInt(glow.color()); buffer.writeFloat(glow.intensity());
            buffer.writeFloat(glow.scale()); buffer.writeFloat(glow.threshold());
        }
        buffer.writeBoolean(profile.displayName() != null);
        if (profile.displayName() != null) buffer.m_130083_(profile.displayName());
        // Curves are keyed on the wire by the stat's id string, not its ordinal, and readProfile
        // matches them back by that id.
        buffer.m_130130_(profile.curves().size());
        for (var curve : profile.curves().entrySet()) {
            buffer.m_130070_(curve.getKey().id());
            buffer.writeFloat((float) curve.getValue().cold());
            buffer.writeFloat((float) curve.getValue().hot());
        }
    }

    public static @NotNull GunHeatCatalogS2CPacket decode(@NotNull FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // Bounding the count before sizing the HashMap and looping keeps a corrupt count from
        // driving unbounded reads.
        if (count < 0 || count > PBEventGunHeat.MAX_ASSIGNMENTS) throw new IllegalArgumentException("Invalid gun heat catalog count: " + count);
        Map<Item, PBEventGunHeat.Profile> assignments = new HashMap<>(count);
        for (int i = 0; i < count; i++) {
            ResourceLocation itemId = buffer.m_130281_();
            // The profile is read before the registry check, so an unknown item id still consumes
            // its bytes. Reading it only for known ids would misalign every later entry.
            PBEventGunHeat.Profile profile = readProfile(buffer);
            if (ForgeRegistries.ITEMS.containsKey(itemId)) {
                var item = ForgeRegistries.ITEMS.getValue(itemId);
                if (item != null && profile != null) assignments.put(item, profile);
            }
        }
        return new GunHeatCatalogS2CPacket(Map.copyOf(assignments));
    }

    private static @Nullable PBEventGunHeat.Profile readProfile(@NotNull FriendlyByteBuf buffer) {
        float max = buffer.readFloat();
        float perShot = buffer.readFloat();
        float cooling = buffer.readFloat();
        float coolingDelay = buffer.readFloat();
        float overHeat = buffer.readFloat();
        float grace = buffer.readFloat();
        float graceMagazine = buffer.readFloat();
        int color = buffer.readInt();
        PBEventGunHeat.Glow glow = buffer.readBoolean()
                ? new PBEventGunHeat.Glow(buffer.readInt(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat()) : null;
        Component displayName = buffer.readBoolean() ? buffer.m_130238_() : null;
        int curveCount = buffer.m_130242_();
        // At most one curve per GunStat constant is accepted. A count above that, or below zero,
        // aborts the whole decode.
        if (curveCount < 0 || curveCount > GunStat.values().length)
            throw new IllegalArgumentException("Invalid gun heat curve count: " + curveCount);
        Map<GunStat, PBEventGunHeat.Curve> curves = new EnumMap<>(GunStat.class);
        for (int i = 0; i < curveCount; i++) {
            String statId = buffer.m_130277_();
            float cold = buffer.readFloat();
            float hot = buffer.readFloat();
            // A linear search matches the id against each GunStat. Unknown ids are read and
            // dropped, and a repeated id overwrites the earlier curve in the EnumMap.
            for (GunStat stat : GunStat.values()) {
                if (stat.id().equals(statId)) { curves.put(stat, new PBEventGunHeat.Curve(cold, hot)); break; }
            }
        }
        // A profile with max or perShot at or below zero decodes as null and decode leaves that
        // item out. For example, max 100 with perShot 0 yields null even though its curves were
        // read.
        return (max <= 0 || perShot <= 0) ? null
                : new PBEventGunHeat.Profile(max, perShot, cooling, coolingDelay, overHeat, curves, displayName, color, grace, graceMagazine, glow);
    }

    public static void handle(@NotNull GunHeatCatalogS2CPacket packet, @NotNull Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork hands the decoded map to applyClientAssignments on the main thread rather
        // than the network thread.
        context.enqueueWork(() -> PBEventGunHeat.applyClientAssignments(packet.assignments()));
        context.setPacketHandled(true);
    }
}
