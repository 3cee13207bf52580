/*
 * Sets up the mod's single Forge network channel and registers every packet type on it. It also
 * provides static helpers that push state from the server to one player, or to a player and
 * everyone tracking them. Two helpers instead let the client send ability input to the server.
 * register must run before any helper sends, because it gives each packet class its id. Several
 * helpers first ask a per-player CombatTraitSyncState whether the new packet differs from the last
 * one of that kind sent to that player, and skip the send if it does not. forgetCombatTraitSync
 * drops that per-player cache, and the remaining helpers send on every call.
 */
package org.bridatro.pointblankevents.network;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.essence.EssenceFlight;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAbilities;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventGunHeat;
import org.bridatro.pointblankevents.register.PBEventResourcePools;
import org.bridatro.pointblankevents.service.AmmoAdjustmentDisplay;
import org.bridatro.pointblankevents.service.GunCatalog;
import org.bridatro.pointblankevents.service.ResourcePoolService;
import org.bridatro.pointblankevents.service.SyncedGameplayConfig;
import org.bridatro.pointblankevents.trace.TraceSegment;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
 * members.
 */
public enum PBEventsNetwork {
    ;
    /**
     * Client and server each accept a peer only when it reports exactly this string. If packet ids
     * or wire formats change but this value does not, mismatched peers would still connect and
     * then misread each other's packets.
     */
    private static final String PROTOCOL_VERSION = "16";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            Objects.requireNonNull(ResourceLocation.m_135820_("pointblankevents:main")), () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
    /**
     * Dedup state per player. Weak keys let an entry disappear once its ServerPlayer is no longer
     * strongly referenced elsewhere. The synchronized wrapper serializes single calls on the map.
     */
    private static final Map<ServerPlayer, CombatTraitSyncState> COMBAT_TRAIT_SYNCS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Next message id. Each registerMessage call takes the current value and then increments it,
     * so ids follow registration order starting at 0.
     */
    private static int packetId;

    /**
     * Ids depend purely on call order, so both sides must run the same sequence. Inserting or
     * reordering a line shifts the id of every packet after it. The first seven registrations pass
     * no direction, while the later ones restrict their packet to a single direction.
     */
    public static void register() {
        CHANNEL.registerMessage(packetId++, RicochetTraceS2CPacket.class, RicochetTraceS2CPacket::encode, RicochetTraceS2CPacket::decode, RicochetTraceS2CPacket::handle);
        CHANNEL.registerMessage(packetId++, CombatTraitCatalogS2CPacket.class, CombatTraitCatalogS2CPacket::encode, CombatTraitCatalogS2CPacket::decode, CombatTraitCatalogS2CPacket::handle);
        CHANNEL.registerMessage(packetId++, CombatTraitStatusS2CPacket.class, CombatTraitStatusS2CPacket::encode, CombatTraitStatusS2CPacket::decode, CombatTraitStatusS2CPacket::handle);
        CHANNEL.registerMessage(packetId++, CombatTraitVisualsS2CPacket.class, CombatTraitVisualsS2CPacket::encode, CombatTraitVisualsS2CPacket::decode, CombatTraitVisualsS2CPacket::handle);
        CHANNEL.registerMessage(packetId++, CombatTraitRuntimeS2CPacket.class, CombatTraitRuntimeS2CPacket::encode, CombatTraitRuntimeS2CPacket::decode, CombatTraitRuntimeS2CPacket::handle);
        CHANNEL.registerMessage(packetId++, CopyTextS2CPacket.class, CopyTextS2CPacket::encode, CopyTextS2CPacket::decode, CopyTextS2CPacket::handle);
        CHANNEL.registerMessage(packetId++, AmmoAdjustmentS2CPacket.class, AmmoAdjustmentS2CPacket::encode, AmmoAdjustmentS2CPacket::decode, AmmoAdjustmentS2CPacket::handle);
        CHANNEL.registerMessage(packetId++, ResourcePoolS2CPacket.class, ResourcePoolS2CPacket::encode, ResourcePoolS2CPacket::decode, ResourcePoolS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, AbilityUseC2SPacket.class, AbilityUseC2SPacket::encode, AbilityUseC2SPacket::decode, AbilityUseC2SPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, GameplayConfigS2CPacket.class, GameplayConfigS2CPacket::encode, GameplayConfigS2CPacket::decode, GameplayConfigS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, GunCatalogS2CPacket.class, GunCatalogS2CPacket::encode, GunCatalogS2CPacket::decode, GunCatalogS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, VfxDebugS2CPacket.class, VfxDebugS2CPacket::encode, VfxDebugS2CPacket::decode, VfxDebugS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ResourcePoolCatalogS2CPacket.class, ResourcePoolCatalogS2CPacket::encode, ResourcePoolCatalogS2CPacket::decode, ResourcePoolCatalogS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, AbilityInputCatalogS2CPacket.class, AbilityInputCatalogS2CPacket::encode, AbilityInputCatalogS2CPacket::decode, AbilityInputCatalogS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, AbilityInputC2SPacket.class, AbilityInputC2SPacket::encode, AbilityInputC2SPacket::decode, AbilityInputC2SPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, GunHeatCatalogS2CPacket.class, GunHeatCatalogS2CPacket::encode, GunHeatCatalogS2CPacket::decode, GunHeatCatalogS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RibbonCatalogS2CPacket.class, RibbonCatalogS2CPacket::encode, RibbonCatalogS2CPacket::decode, RibbonCatalogS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, EssenceFlightS2CPacket.class, EssenceFlightS2CPacket::encode, EssenceFlightS2CPacket::decode, EssenceFlightS2CPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Send a {@link EssenceFlight} presentation packet to {@code sourcePlayer} and
     * every player currently tracking them.
     */
    public static void sendEssenceFlight(@NotNull ServerPlayer sourcePlayer,
                                         @NotNull Vec3 from,
                                         @NotNull Vec3 to,
                                         int fromEntity, int toEntity,
                                         @NotNull EssenceFlight flight) {
        // The recipients are the source player plus every player currently tracking that player.
        // There is no dedup here.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sourcePlayer),
                new EssenceFlightS2CPacket(from, to, fromEntity, toEntity, flight));
    }

    public static void sendGunHeatCatalog(@NotNull ServerPlayer player) {
        // Sent unconditionally. The payload is whatever PBEventGunHeat.assignmentSnapshot returns
        // at the moment of the call.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GunHeatCatalogS2CPacket(PBEventGunHeat.assignmentSnapshot()));
    }

    public static void sendRibbonCatalog(@NotNull ServerPlayer player) {
        // Sent on every call, carrying whatever RibbonCatalogS2CPacket.current() builds.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), RibbonCatalogS2CPacket.current());
    }

    /**
     * Send a client-side VFX debug action to a single player. Does not go through
     * the per-player {@link CombatTraitSyncState}, so identical packets are always sent.
     */
    public static void sendVfxDebug(@NotNull ServerPlayer player,
                                     @NotNull VfxDebugS2CPacket.Action action,
                                     float value) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new VfxDebugS2CPacket(action, value));
    }

    /**
     * Send the gun catalog to {@code player} in chunks; the last chunk is flagged
     * as such.
     */
    public static void sendGunCatalog(@NotNull ServerPlayer player) {
        // Chunks are sent in list order and each carries its index. The receiver is told about the
        // end only through the flag on the final chunk.
        List<List<ItemStack>> chunks = GunCatalog.chunks();
        int last = chunks.size() - 1;
        // With an empty chunk list, last is -1 and the loop sends nothing, not even a final
        // marker. With three chunks, indices 0, 1 and 2 go out in order and only index 2 has the
        // last flag set.
        for (int i = 0; i <= last; i++) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new GunCatalogS2CPacket(i, i == last, chunks.get(i)));
        }
    }

    public static void sendResourcePoolCatalog(@NotNull ServerPlayer player) {
        // The packet is built on every call but sent only when it differs from the catalog cached
        // for this player. An unchanged snapshot therefore costs only the build and the
        // comparison.
        ResourcePoolCatalogS2CPacket packet = new ResourcePoolCatalogS2CPacket(PBEventResourcePools.barSnapshot());
        if (syncState(player).updateResourcePoolCatalog(packet)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    public static void sendResourcePools(@NotNull ServerPlayer player) {
        // Unconditional: the player's current pool values from ResourcePoolService go out on every
        // call, unlike the deduplicated pool catalog.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ResourcePoolS2CPacket(ResourcePoolService.snapshot(player)));
    }

    /**
     * sendToServer uses the client's own connection, so this helper and sendAbilityInput run on
     * the client and take no ServerPlayer.
     */
    public static void sendAbilityUse(int slot) {
        CHANNEL.sendToServer(new AbilityUseC2SPacket(slot));
    }

    public static void sendAbilityInput(@NotNull PBEventAbilities.AbilityInput input) {
        CHANNEL.sendToServer(new AbilityInputC2SPacket(input));
    }

    public static void sendAbilityInputCatalog(@NotNull ServerPlayer player) {
        // Sends the full binding list from PBEventAbilities.inputBindings() each time, with no
        // comparison against earlier sends.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new AbilityInputCatalogS2CPacket(PBEventAbilities.inputBindings()));
    }

    public static void sendAmmoAdjustment(@NotNull ServerPlayer player, @NotNull AmmoAdjustmentDisplay.Kind kind,
                                          int amount, int remaining, int total) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new AmmoAdjustmentS2CPacket(kind, amount, remaining, total));
    }

    public static void sendRicochetTrace(@NotNull ServerPlayer sourcePlayer, List<TraceSegment> segments) {
        // The packet pairs the shooter's m_19879_ value with the segments and goes to the shooter
        // and to every player tracking the shooter.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sourcePlayer),
                new RicochetTraceS2CPacket(sourcePlayer.m_19879_(), segments));
    }

    public static void sendCombatTraits(@NotNull ServerPlayer player) {
        // Built from PBEventCombatTraits.clientSnapshot() on each call and sent only when it
        // differs from the catalog last sent to this player.
        CombatTraitCatalogS2CPacket packet = new CombatTraitCatalogS2CPacket(PBEventCombatTraits.clientSnapshot());
        if (syncState(player).updateCatalog(packet)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    public static void copyToClipboard(@NotNull ServerPlayer player, @NotNull String text) {
        // Sent on every call. Identical text sent twice produces two packets.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CopyTextS2CPacket(text));
    }

    public static void sendCombatTraitStatus(@NotNull ServerPlayer player, @NotNull Component name,
                                             @NotNull List<CombatRuleHandler.ActiveTraitEntry> entries) {
        // List.copyOf takes a snapshot, so later edits to the caller's list cannot change the
        // packet kept as the last-sent status. It also throws if any entry is null.
        CombatTraitStatusS2CPacket packet = new CombatTraitStatusS2CPacket(true, name, List.copyOf(entries));
        if (syncState(player).updateStatus(packet)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    public static void sendGameplayConfig(@NotNull ServerPlayer player) {
        // Compared with the last config packet sent to this player, so repeated calls with an
        // unchanged local config send nothing.
        GameplayConfigS2CPacket packet = new GameplayConfigS2CPacket(SyncedGameplayConfig.Snapshot.ofLocalConfig());
        if (syncState(player).updateGameplayConfig(packet)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    public static void clearCombatTraitStatus(@NotNull ServerPlayer player) {
        // Shares the status slot with sendCombatTraitStatus. A second clear in a row is skipped,
        // and after a clear the previous status counts as a change and is sent again.
        CombatTraitStatusS2CPacket packet = CombatTraitStatusS2CPacket.clear();
        if (syncState(player).updateStatus(packet)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    public static void sendCombatTraitVisuals(@NotNull ServerPlayer player, @NotNull Map<UUID, PBEventCombatRules.VisualEffect> visuals) {
        // The player's own m_19879_ value becomes the owner id. Map.copyOf snapshots the visuals
        // so that the cached packet stays fixed for later comparisons.
        CombatTraitVisualsS2CPacket packet = new CombatTraitVisualsS2CPacket(player.m_19879_(), Map.copyOf(visuals));
        // The cache is keyed by the owner rather than by the recipient. An unchanged map is
        // therefore not re-sent to anyone, including players who begin tracking later.
        if (syncState(player).updateVisuals(packet)) {
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
        }
    }

    public static void sendCombatTraitVisualsTo(@NotNull ServerPlayer recipient, int ownerId,
                                                @NotNull Map<UUID, PBEventCombatRules.VisualEffect> visuals) {
        // Goes straight to one recipient without consulting or updating any CombatTraitSyncState,
        // so it is sent even when the cached visuals match.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient),
                new CombatTraitVisualsS2CPacket(ownerId, Map.copyOf(visuals)));
    }

    public static void sendCombatTraitRuntime(@NotNull ServerPlayer player, @NotNull List<CombatRuleHandler.TraitRuntimeStatus> statuses) {
        // The list is copied before comparison for the same reason as the status entries: the
        // cached packet must not change under the caller.
        CombatTraitRuntimeS2CPacket packet = new CombatTraitRuntimeS2CPacket(List.copyOf(statuses));
        if (syncState(player).updateRuntime(packet)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    public static void forgetCombatTraitSync(@NotNull ServerPlayer player) {
        // After removal, the next deduplicating call creates a fresh state whose fields are all
        // null, so the first packet of each kind is sent again.
        COMBAT_TRAIT_SYNCS.remove(player);
    }

    @NotNull
    private static CombatTraitSyncState syncState(@NotNull ServerPlayer player) {
        // Holds the same lock that the synchronized wrapper uses. The lookup and the insertion
        // therefore happen as one step, and each player gets exactly one state object, created on
        // first use.
        synchronized (COMBAT_TRAIT_SYNCS) {
            return COMBAT_TRAIT_SYNCS.computeIfAbsent(player, ignored -> new CombatTraitSyncState());
        }
    }

    /**
     * Holds the last packet sent to one player for each deduplicated kind, one field per kind,
     * each null until its first send. Every update method compares the new packet with the stored
     * one, stores it if different, and returns whether the caller should send.
     */
    private static final class CombatTraitSyncState {
        private CombatTraitCatalogS2CPacket catalog;
        private CombatTraitStatusS2CPacket status;
        private CombatTraitVisualsS2CPacket visuals;
        private CombatTraitRuntimeS2CPacket runtime;
        private GameplayConfigS2CPacket gameplayConfig;
        private ResourcePoolCatalogS2CPacket resourcePoolCatalog;

        /**
         * For a conforming equals, packet.equals(null) is false, so the first call returns true.
         * Whether later repeats count as equal depends on the packet class's own equals.
         */
        private synchronized boolean updateCatalog(@NotNull CombatTraitCatalogS2CPacket packet) {
            if (packet.equals(catalog)) return false;
            catalog = packet;
            return true;
        }

        private synchronized boolean updateStatus(@NotNull CombatTraitStatusS2CPacket packet) {
            if (packet.equals(status)) return false;
            status = packet;
            return true;
        }

        private synchronized boolean updateVisuals(@NotNull CombatTraitVisualsS2CPacket packet) {
            if (packet.equals(visuals)) return false;
            visuals = packet;
            return true;
        }

        private synchronized boolean updateRuntime(@NotNull CombatTraitRuntimeS2CPacket packet) {
            if (packet.equals(runtime)) return false;
            runtime = packet;
            return true;
        }

        private synchronized boolean updateGameplayConfig(@NotNull GameplayConfigS2CPacket packet) {
            if (packet.equals(gameplayConfig)) return false;
            gameplayConfig = packet;
            return true;
        }

        /**
         * Same compare-and-store rule as the other update methods, here for the resource pool
         * catalog slot. It is synchronized on this state object, so two threads cannot both see a
         * change and store it.
         */
        private synchronized boolean updateResourcePoolCatalog(@NotNull ResourcePoolCatalogS2CPacket packet) {
            if (packet.equals(resourcePoolCatalog)) return false;
            resourcePoolCatalog = packet;
            return true;
        }
    }
}
