package org.bridatro.pointblankevents.service;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.GunDefinition;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventGunDefinitions;
import org.bridatro.pointblankevents.register.PBEventPerkPools;
import org.bridatro.pointblankevents.register.PBEventTraitFusions;
import org.slf4j.Logger;

/**
 * The player-facing list of every gun stack that can exist.
 *
 * <p>It is generated from every registered {@link GunDefinition}, never authored:
 * <ul>
 *   <li>A definition that rolls becomes one stack per roll table, up to {@link #MAX_TABLES_PER_GUN}.</li>
 *   <li>A definition that does not roll becomes a single stack with no table.</li>
 *   <li>Abstract, example and base-item-less definitions do not appear at all.</li>
 * </ul>
 *
 * <p>The server side caches the catalog, already cut into sync chunks, keyed by the generations of the
 * definition, perk pool, combat trait and trait fusion registries, so a reload rebuilds it on the next lookup.
 * The client side assembles the chunks it receives into {@link #client()}.
 */
public enum GunCatalog {
    ;

    /** Tables are bounded to this many per gun. */
    public static final int MAX_TABLES_PER_GUN = 4;

    /** The most stacks the catalog lists, on the server and on the client. */
    public static final int MAX_SYNCED_GUNS = 4096;

    /** The byte budget of a sync chunk. */
    public static final int MAX_CHUNK_BYTES = 512 * 1024;

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final long CATALOG_SALT = 0x434154414CL;

    private record Snapshot(long definitions, long perkPools, long traits, long fusions, @NotNull List<List<ItemStack>> chunks) {
    }

    /** What {@link #snapshot} starts at; no registry generation matches it, so the first lookup builds. */
    private static final Snapshot NEVER_BUILT = new Snapshot(-1, -1, -1, -1, List.of(List.of()));

    /** {@code volatile} because the lookup may run on other threads and a rebuild publishes a fresh snapshot.
     *  A racing reader builds an equivalent one and either store wins. */
    private static volatile Snapshot snapshot = NEVER_BUILT;

    /**
     * The catalog as this client was told.
     *
     * <p>Separate from {@link #snapshot} on purpose: what was <em>sent</em> and what was
     * <em>received</em> are different facts.
     */
    private static volatile List<ItemStack> clientCatalog = List.of();

    /** Being assembled across packets, so a half-received catalog is never visible to {@link #client()}. */
    private static final List<ItemStack> incoming = new ArrayList<>();

    /** The chunk the client is owed next; anything else means a packet was lost or reordered. */
    private static int expectedChunk = 0;

    /** The catalog cut into sync chunks, rebuilt when any of the registries it depends on has changed. */
    @NotNull
    public static List<List<ItemStack>> chunks() {
        long definitions = PBEventGunDefinitions.generation();
        long perkPools = PBEventPerkPools.generation();
        long traits = PBEventCombatTraits.generation();
        long fusions = PBEventTraitFusions.generation();
        // The generations are read before building. If a reload lands mid-build, this snapshot
        // carries the old generations, so the next lookup builds again.
        Snapshot cached = snapshot;

        if (cached.definitions() != definitions
                || cached.perkPools() != perkPools
                || cached.traits() != traits
                || cached.fusions() != fusions) {
            cached = new Snapshot(definitions, perkPools, traits, fusions, split(build()));
            // The snapshot is read into a local once, so the check and the return use the same
            // snapshot even if another thread stores one in between.
            snapshot = cached;
        }
        return cached.chunks();
    }

    /**
     * Walk the registry and produce one stack per obtainable thing.
     */
    @NotNull
    public static List<ItemStack> build() {
        if (PBEventGunDefinitions.isEmpty()) {
            // Not an error: no definitions are loaded yet, so there is nothing to list.
            return List.of();
        }
        Collection<GunDefinition> definitions = PBEventGunDefinitions.all().values();

        List<ItemStack> stacks = new ArrayList<>();
        int cataloged = 0;
        for (GunDefinition definition : definitions) {
            // The cap is checked before counting, so cataloged counts only the definitions the
            // loop reached. For example, 5000 definitions with the cap reached at the 4000th gives
            // a warning of 1000.
            if (stacks.size() >= MAX_SYNCED_GUNS) break;
            cataloged++;

            // Abstract bases and examples are not obtainable items, and a definition with no base item has nothing to mint.
            if (definition.isAbstract() || isExample(definition) || definition.baseItem() == null) continue;

            if (!definition.rolls()) {
                // An empty table id marks the stack that has no table.
                addStack(stacks, definition, "");
                continue;
            }
            int stacked = 0;
            for (GunDefinition.RollTable table : definition.rollTables()) {
                // Both limits apply here, so a gun's tables can stop partway once the catalog is
                // full.
                if (stacked >= MAX_TABLES_PER_GUN || stacks.size() >= MAX_SYNCED_GUNS) break;
                addStack(stacks, definition, table.id());
                stacked++;
            }
        }
        if (cataloged < definitions.size()) {
            // Without this line a missing gun looks like a broken data pack.
            LOGGER.warn("[GunCatalog] {} entries fills the catalog; the last {} definition(s) by ID are not listed", MAX_SYNCED_GUNS, definitions.size() - cataloged);
        }
        return List.copyOf(stacks);
    }

    /**
     * Apply one chunk received from the server.
     *
     * @return true once the final chunk arrives and the catalog is complete.
     */
    public static synchronized boolean acceptClientChunk(int index, boolean last, @NotNull List<ItemStack> stacks) {
        // Chunk 0 always restarts assembly, even after a catalog was discarded, so a fresh send
        // recovers.
        if (index == 0) {
            incoming.clear();
            expectedChunk = 0;
        } else if (expectedChunk < 0) {
            return false; // this catalog is already known to be broken; nothing worth taking more of
        } else if (index != expectedChunk) {
            // A chunk out of order is not a partial catalog; handing back half a catalog would be worse than an honest failure.
            LOGGER.warn("[GunCatalog] Sync chunk {} arrived where {} was expected; discarding this catalog", index, expectedChunk);
            incoming.clear();
            expectedChunk = -1;
            return false;
        }
        // Hold the same ceiling as the server, so a misbehaving server cannot make the client hold more.
        for (ItemStack stack : stacks) {
            if (incoming.size() >= MAX_SYNCED_GUNS) break;
            incoming.add(stack);
        }
        // This advances even when stacks were dropped at the cap, so the ordering check still
        // holds for later chunks.
        expectedChunk = index + 1;
        if (!last) return false;

        // The catalog is published as an immutable copy only when the last chunk arrives. Because
        // clientCatalog is volatile, client() reads it without the lock.
        clientCatalog = List.copyOf(incoming);
        incoming.clear();
        expectedChunk = 0;
        return true;
    }

    /** What the client can show. Empty until a catalog arrives. */
    @NotNull
    public static List<ItemStack> client() {
        return clientCatalog;
    }

    /**
     * This resets all three fields under the same lock as acceptClientChunk, so a clear cannot
     * interleave with a chunk being applied.
     */
    public static synchronized void clearClient() {
        clientCatalog = List.of();
        incoming.clear();
        expectedChunk = 0;
    }

    /**
     * Cut the catalog into chunks none of which exceeds {@link #MAX_CHUNK_BYTES}.
     *
     * <p>The size is read off the real encoding rather than counted off entries. A single stack larger than the
     * budget still gets a chunk of its own.
     */
    @NotNull
    private static List<List<ItemStack>> split(@NotNull List<ItemStack> stacks) {
        // An empty catalog is still one empty chunk, never zero chunks.
        if (stacks.isEmpty()) return List.of(List.of());

        List<List<ItemStack>> chunks = new ArrayList<>();
        FriendlyByteBuf scratch = new FriendlyByteBuf(Unpooled.buffer());
        try {
            List<ItemStack> current = new ArrayList<>();
            int bytes = 0;
            for (ItemStack stack : stacks) {
                // The buffer is cleared for every stack, so the writer index measures only this
                // stack's encoded bytes.
                scratch.clear();
                scratch.m_130055_(stack);
                int size = scratch.writerIndex();

                // The non-empty guard means a stack larger than MAX_CHUNK_BYTES gets a chunk of
                // its own and no empty chunk is ever added. For example, stacks of 300 KiB and 300
                // KiB total 600 KiB, which exceeds 512 KiB, so the second stack starts a new
                // chunk.
                if (!current.isEmpty() && bytes + size > MAX_CHUNK_BYTES) {
                    chunks.add(List.copyOf(current));
                    current = new ArrayList<>();
                    bytes = 0;
                }
                current.add(stack);
                bytes += size;
            }
            chunks.add(List.copyOf(current));
        } finally {
            // The scratch buffer is released on every path, including when encoding a stack
            // throws.
            scratch.release();
        }
        return List.copyOf(chunks);
    }

    private static void addStack(@NotNull List<ItemStack> stacks, @NotNull GunDefinition definition, @NotNull String tableId) {
        stacks.add(UnidentifiedGunService.placeholder(definition, tableId));
    }

    // Example definitions live under the "examples/" path and are skipped from the catalog.
    public static boolean isExample(@NotNull GunDefinition definition) {
        return definition.id().m_135815_().startsWith("examples/");
    }

    private static long seedFor(@NotNull String definitionId, @NotNull String tableId) {
        // Stable per (definition, table) pair, so the same pair always yields the same seed.
        return (definitionId.hashCode() * 31L + tableId.hashCode()) ^ CATALOG_SALT;
    }
}
