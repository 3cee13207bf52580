/*
 * Sends, for one owner id, a map from UUID to combat-trait visual effect, and on receipt replaces
 * that owner's visuals through CombatTraitVisuals.replace. encode writes the owner id and entry
 * count, then each UUID followed by writeVisual. decode reads the same sequence back through
 * readVisual, so every write has to stay in step with its matching read. Each visual holds three
 * optional sections (texture, overlay, bullet tint), and each section is guarded by a presence
 * boolean. Both encode and decode cap the entry count at MAX_SYNCED_VISUAL_GUNS.
 */
package org.bridatro.pointblankevents.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.GunOverlayEffect;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatTraitVisuals;
import org.bridatro.pointblankevents.util.BulletTint;
import org.bridatro.pointblankevents.util.GunOverlay;

public record CombatTraitVisualsS2CPacket(int ownerId, Map<UUID, PBEventCombatRules.VisualEffect> visuals) {
    public static void encode(@NotNull CombatTraitVisualsS2CPacket packet, @NotNull FriendlyByteBuf buffer) {
        // The size check runs before any write, so an oversized map throws without leaving a
        // half-written packet in the buffer.
        if (packet.visuals().size() > PBEventCombatTraits.MAX_SYNCED_VISUAL_GUNS) {
            throw new IllegalArgumentException("Too many combat trait visual gun entries");
        }
        buffer.m_130130_(packet.ownerId());
        buffer.m_130130_(packet.visuals().size());
        for (Map.Entry<UUID, PBEventCombatRules.VisualEffect> entry : packet.visuals().entrySet()) {
            buffer.m_130077_(entry.getKey());
            writeVisual(buffer, entry.getValue());
        }
    }

    public static @NotNull CombatTraitVisualsS2CPacket decode(@NotNull FriendlyByteBuf buffer) {
        int ownerId = buffer.m_130242_();
        int count = buffer.m_130242_();
        // Rejecting negative or oversized counts before the loop keeps a corrupt count from
        // driving an unbounded sequence of reads and map inserts.
        if (count < 0 || count > PBEventCombatTraits.MAX_SYNCED_VISUAL_GUNS) {
            throw new IllegalArgumentException("Invalid combat trait visual gun count: " + count);
        }
        // A UUID that appears twice overwrites its earlier entry. Map.copyOf then returns an
        // unmodifiable map whose iteration order is unspecified, so wire order is not kept.
        Map<UUID, PBEventCombatRules.VisualEffect> visuals = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            visuals.put(buffer.m_130259_(), readVisual(buffer));
        }
        return new CombatTraitVisualsS2CPacket(ownerId, Map.copyOf(visuals));
    }

    public static void handle(@NotNull CombatTraitVisualsS2CPacket packet, @NotNull Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the replace call off the network thread onto the receiving side's main
        // thread, and setPacketHandled marks the packet as consumed.
        context.enqueueWork(() -> CombatTraitVisuals.replace(packet.ownerId(), packet.visuals()));
        context.setPacketHandled(true);
    }

    /**
     * Each section is written as a presence flag, then its fields only when present, with its
     * priority int last. For example, a visual with only a bullet tint writes false, false, true,
     * color, intensity, parts, blend, bulletPriority.
     */
    private static void writeVisual(@NotNull FriendlyByteBuf buffer, @NotNull PBEventCombatRules.VisualEffect visual) {
        buffer.writeBoolean(visual.texture() != null);
        if (visual.texture() != null) {
            buffer.m_130085_(visual.texture());
            buffer.writeInt(visual.texturePriority());
        }
        buffer.writeBoolean(visual.overlay() != null);
        if (visual.overlay() != null) {
            GunOverlay overlay = visual.overlay();
            buffer.m_130068_(overlay.effect());
            buffer.writeInt(overlay.colorA());
            buffer.writeInt(overlay.colorB());
            buffer.writeFloat(overlay.speed());
            buffer.writeFloat(overlay.intensity());
            buffer.writeFloat(overlay.scale());
            buffer.writeFloat(overlay.pixelation());
            buffer.writeInt(overlay.seed());
            buffer.writeInt(visual.overlayPriority());
        }
        buffer.writeBoolean(visual.bullet() != null);
        if (visual.bullet() != null) {
            BulletTint bullet = visual.bullet();
            buffer.writeInt(bullet.color());
            buffer.writeFloat(bullet.intensity());
            buffer.m_130130_(bullet.parts());
            buffer.m_130068_(bullet.blend());
            buffer.writeInt(visual.bulletPriority());
        }
    }

    /**
     * Mirrors writeVisual field for field. An absent section leaves its value null and its
     * priority 0, and no bytes are read for it.
     */
    private static @NotNull PBEventCombatRules.VisualEffect readVisual(@NotNull FriendlyByteBuf buffer) {
        boolean hasTexture = buffer.readBoolean();
        ResourceLocation texture = hasTexture ? buffer.m_130281_() : null;
        int texturePriority = hasTexture ? buffer.readInt() : 0;
        GunOverlay overlay = null;
        int overlayPriority = 0;
        if (buffer.readBoolean()) {
            // Java evaluates constructor arguments left to right, so these reads follow the write
            // order: effect, colorA, colorB, speed, intensity, scale, pixelation, seed.
            overlay = new GunOverlay(buffer.m_130066_(GunOverlayEffect.class), buffer.readInt(), buffer.readInt(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt());
            overlayPriority = buffer.readInt();
        }
        boolean hasBullet = buffer.readBoolean();
        // The same left-to-right evaluation gives the read order color, intensity, parts, blend,
        // matching writeVisual.
        BulletTint bullet = hasBullet ? new BulletTint(buffer.readInt(), buffer.readFloat(), buffer.m_130242_(), buffer.m_130066_(BulletTint.BlendMode.class)) : null;
        int bulletPriority = hasBullet ? buffer.readInt() : 0;
        return new PBEventCombatRules.VisualEffect(texture, overlay, bullet, texturePriority, overlayPriority, bulletPriority);
    }
}
