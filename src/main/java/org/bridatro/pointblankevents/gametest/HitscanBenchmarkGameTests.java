/*
 * Times the server-side hitscan fire path by feeding shot requests straight into
 * GunItem.handleClientHitScanFireRequest for fake players. A smoke test first checks that one
 * aimed shot resolves as a hit, costs one round of ammo and lowers the target's health. The sweep
 * test is gated on an environment variable. It runs a throwaway warmup, then four sweeps, each
 * building its own shooter, gun and targets, handing prepare and fire callbacks to measureAxis,
 * and tearing the fixtures down again. measureAxis turns each configuration into one Row of
 * timing, allocation and GC figures, and the rows are logged and written as CSV. Correlation ids
 * and seeds are static counters shared by every shot in both tests.
 */
package org.bridatro.pointblankevents.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import com.sun.management.ThreadMXBean;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.events.GunShotResolvedEvent;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.slf4j.Logger;

/**
 * Real-path hitscan benchmark: every shot goes through
 * {@link GunItem#handleClientHitScanFireRequest} for a fake player, sweeping
 * corridor entity density, hit resolution, mechanics (piercing, ricochet,
 * chain) and burst size. Results land as structured log lines and a CSV file
 * under {@code benchmark-results} in the game directory.
 *
 * <p>Run with {@code PBEVENTS_BENCHMARK=true}; the sweep is skipped otherwise.</p>
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class HitscanBenchmarkGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String BATCH = "pointblankevents_hitscan_benchmark";
    /**
     * Read by enabled(); only a value that Boolean.parseBoolean accepts as true, such as "true" or
     * "TRUE", turns the sweep on.
     */
    private static final String ENABLE_ENV = "PBEVENTS_BENCHMARK";

    /**
     * Looked up in the Forge item registry by equipGun; if the entry is absent or is not a
     * GunItem, every test that equips a gun stops there.
     */
    private static final ResourceLocation BENCHMARK_GUN =
            ResourceLocation.fromNamespaceAndPath("pointblank", "ak47");
    /**
     * The gun is placed in this slot, the slot is made the selected one, and the same index is
     * sent with every fire request; releaseShooter empties it again.
     */
    private static final int GUN_SLOT = 0;

    /**
     * Samples run per configuration before timing starts; their results are thrown away.
     */
    private static final int WARMUP_SAMPLES = 6;
    /**
     * Timed samples per configuration; percentiles are taken over these 24 per-sample averages, so
     * p50, p95 and p99 are the 12th, 23rd and 24th smallest values.
     */
    private static final int MEASURED_SAMPLES = 24;
    /**
     * Shots per sample for every sweep except burst size, which uses each BURST_SIZES value
     * instead; also the ammo loaded for each warmup round.
     */
    private static final int SHOTS_PER_SAMPLE = 32;
    /**
     * Number of invulnerable zombies spread along the corridor for each scan-density row; 0 gives
     * the empty-corridor baseline.
     */
    private static final int[] SCAN_DENSITIES = {0, 8, 32, 128};
    /**
     * Shots per timed burst in the burst-size sweep, one row each; the largest gives 24 × 128 =
     * 3072 measured shots.
     */
    private static final int[] BURST_SIZES = {1, 8, 32, 128};
    /** Tank-target health for the pure hit-resolution sweeps (8-block torso shots). */
    private static final double TANK_TARGET_HEALTH = 10_000.0;

    /**
     * Stand point for every shooter, passed through the helper before aim; targets sit further
     * along +x at the same height with z 0.5, so a straight line along x reaches them.
     */
    private static final Vec3 SHOOTER_POS = new Vec3(0.5, 2.0, 0.5);
    /** Torso offset above an entity's feet (Zombie bbox is 0.6 x 1.95). */
    private static final double CHEST_OFFSET = 1.10;

    /**
     * The JDK's own thread-allocation counter, resolved once. It counts the
     * bytes requested by the measuring thread.
     * {@code null} when the runtime does not support it; rows then report
     * {@code -1}.
     */
    @Nullable
    private static final ThreadMXBean THREAD_ALLOCATION_BEAN = resolveThreadAllocationBean();

    /**
     * Incremented after each fire request in fireBurst and never reset, so ids keep climbing
     * across both tests and every sweep.
     */
    private static int nextCorrelationId = 1;
    /**
     * Handed out per shot and incremented the same way, so the same tests run in the same order
     * pass the same seed sequence.
     */
    private static long nextSeed = 424242L;

    /**
     * Only static test methods and helpers live here; the class is never instantiated.
     */
    private HitscanBenchmarkGameTests() {
    }

    // -------------------------------------------------------------------------
    // Correctness smoke test (always runs; proves the harness exercises the path)
    // -------------------------------------------------------------------------

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void realShotHitsAndDamagesTarget(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ensureServerViewDistance(level);
        FakePlayer shooter = fakeShooter(level, "smoke");
        ItemStack gun = equipGun(helper, shooter);
        FireModeInstance fireMode = resolveFireMode(gun);
        // Inaccuracy multiplier set to zero, as in every sweep that aims at a target, so the
        // point-blank shot is expected to land on the chest.
        setAttribute(shooter, PBEventAttributes.INACCURACY_MULT.get(), 0.0);

        // Vulnerable target six blocks along x, so a health drop can be checked after the shot.
        Zombie target = spawnTarget(helper, new Vec3(6.5, 2.0, 0.5), false);
        float healthBefore = target.m_21223_();
        aim(shooter, helper.m_177227_(SHOOTER_POS), chestOf(target));

        // Fidelity guard: the server-side view vector must point at the target.
        Vec3 expectedDirection = chestOf(target).m_82546_(shooter.m_146892_()).m_82541_();
        // A dot product of two unit vectors above 0.999 means they are less than about 2.6 degrees
        // apart.
        Vec3 serverDirection = shooter.m_20252_(0.0F);
        helper.m_246336_(serverDirection.m_82526_(expectedDirection) > 0.999,
                "Aim did not take: server view " + serverDirection + " vs expected " + expectedDirection);
        // Same proof one layer up: setAmmo no-ops on a stack without an NBT
        // tag, which would otherwise look like a rejected fire request.
        GunItem.setAmmo(gun, fireMode, 4);
        helper.m_246336_(GunItem.getAmmo(gun, fireMode) == 4, "Ammo did not persist on the benchmark gun "
                + "\u2014 setAmmo no-ops on a stack without an NBT tag");

        // Collects only events from this shooter, since the global bus may also carry events for
        // other players.
        List<GunShotResolvedEvent> resolved = new ArrayList<>();
        Consumer<GunShotResolvedEvent> listener = event -> {
            if (event.getEntity() == shooter) {
                resolved.add(event);
            }
        };
        // The assertions below read the list right after fireBurst returns, so they rely on the
        // event being posted during the call; the finally block removes the listener even if
        // firing throws.
        MinecraftForge.EVENT_BUS.addListener(listener);
        try {
            fireBurst((GunItem) gun.m_41720_(), shooter, fireMode, UUID.randomUUID(), 1);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }

        helper.m_246336_(!resolved.isEmpty(), "No GunShotResolvedEvent was posted for a real hitscan fire request");
        // Only the first resolved event is inspected; a one-shot burst is expected to post one.
        GunShotResolvedEvent event = resolved.get(0);
        helper.m_246336_(event.isHit(), "Expected HIT outcome from a point-blank shot, got " + event.getOutcome()
                + " (hitCount=" + event.getHitCount() + ", damage=" + event.getTotalDamage()
                + ", targetHealth=" + target.m_21223_() + "/" + healthBefore
                + ", serverViewDistance=" + level.m_7654_().m_6846_().m_11312_()
                + ", eye=" + shooter.m_146892_() + ", view=" + shooter.m_20252_(0.0F)
                + ", targetChest=" + chestOf(target) + ")");
        helper.m_246336_(event.getHitCount() >= 1, "Resolved event recorded no hits");
        helper.m_246336_(target.m_21223_() < healthBefore, "Target health did not drop after a real hitscan shot");
        // Four rounds loaded minus the single shot fired leaves three.
        helper.m_246336_(GunItem.getAmmo(gun, fireMode) == 3,
                "Fire request did not consume ammo, so the request was likely rejected");

        // The target, then the shooter's gun slot and per-player state, are cleared before the
        // test finishes.
        target.m_146870_();
        releaseShooter(shooter);
        helper.m_177412_();
    }

    // -------------------------------------------------------------------------
    // The benchmark sweep
    // -------------------------------------------------------------------------

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 12_000)
    public static void hitscanRealPathSweeps(GameTestHelper helper) {
        if (!enabled()) {
            // Opt-in: the sweep only runs when PBEVENTS_BENCHMARK is set.
            helper.m_177412_();
            return;
        }
        // Raised once before any sweep, so the same setting holds for every row.
        ensureServerViewDistance(helper.m_177100_());
        // One throwaway round of shots absorbs once-per-process effects
        // (class loading, JIT) so the first measured row does not carry them.
        globalWarmup(helper);

        // Rows are kept in sweep order, which fixes the order of both the log lines and the CSV
        // rows.
        List<Row> rows = new ArrayList<>();
        rows.addAll(scanDensitySweep(helper));
        rows.addAll(hitResolutionSweep(helper));
        rows.addAll(mechanicsSweep(helper));
        rows.addAll(burstSizeSweep(helper));

        // Percentiles are longs passed through format here, so the log shows them with a trailing
        // .0, while the CSV writes them as raw integers.
        for (Row row : rows) {
            LOGGER.info("[PBEventHitscan] sweep={} {}={} shots/sample={} meanNs/shot={} p50={} p95={} p99={} allocB/shot={} gcCollections={} gcMs={} note={}",
                    row.sweep(), row.axis(), row.axisValue(), row.shotsPerSample(),
                    format(row.meanNsPerShot()), format(row.p50NsPerShot()),
                    format(row.p95NsPerShot()), format(row.p99NsPerShot()),
                    row.allocBytesPerShot(), row.gcCollections(), row.gcTimeMs(), row.note());
        }
        // A write failure is reported through the helper with the exception message and skips the
        // final helper call; the rows are already in the log by then.
        try {
            Path output = writeResults(rows);
            LOGGER.info("[PBEventHitscan] CSV written to {}", output.toAbsolutePath());
        } catch (IOException exception) {
            helper.m_177284_("Could not write hitscan benchmark results: " + exception.getMessage());
            return;
        }
        helper.m_177412_();
    }

    /**
     * Fires 8 rounds of SHOTS_PER_SAMPLE (256 shots) from a throwaway shooter aimed high over the
     * structure, refilling ammo before each round; no rows are kept.
     */
    private static void globalWarmup(GameTestHelper helper) {
        FakePlayer shooter = fakeShooter(helper.m_177100_(), "jit");
        ItemStack gun = equipGun(helper, shooter);
        GunItem gunItem = (GunItem) gun.m_41720_();
        FireModeInstance fireMode = resolveFireMode(gun);
        // Aim at the sky so every warmup shot is a miss.
        aim(shooter, helper.m_177227_(SHOOTER_POS), helper.m_177227_(new Vec3(20.5, 60.0, 0.5)));
        // One state id is reused for every round, as each sweep configuration does.
        UUID stateId = UUID.randomUUID();
        for (int round = 0; round < 8; round++) {
            GunItem.setAmmo(gun, fireMode, SHOTS_PER_SAMPLE);
            fireBurst(gunItem, shooter, fireMode, stateId, SHOTS_PER_SAMPLE);
        }
        releaseShooter(shooter);
    }

    @NotNull
    private static List<Row> scanDensitySweep(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<Row> rows = new ArrayList<>();
        // Each density gets a fresh shooter whose name includes the density, so fakeShooter gives
        // every row a distinct profile.
        for (int density : SCAN_DENSITIES) {
            FakePlayer shooter = fakeShooter(level, "scan" + density);
            ItemStack gun = equipGun(helper, shooter);
            GunItem gunItem = (GunItem) gun.m_41720_();
            FireModeInstance fireMode = resolveFireMode(gun);
            List<Entity> spawned = new ArrayList<>(density);
            for (int index = 0; index < density; index++) {
                // Spaces targets evenly from x=8.5 across 24 blocks: density 8 gives steps of 3
                // (8.5, 11.5 … 29.5), density 32 steps of 0.75; max(1, density) only guards the
                // division, since density 0 spawns nothing.
                double x = 8.5 + (24.0 * index / Math.max(1, density));
                // Invulnerable, so the corridor stays the same across all samples even if a shot
                // strays.
                spawned.add(spawnTarget(helper, new Vec3(x, 2.0, 0.5), true));
            }
            // Aimed up at (20.5, 60, 0.5), above the corridor, so the ray is meant to miss while
            // the entities still lie along its horizontal span.
            aim(shooter, helper.m_177227_(SHOOTER_POS), helper.m_177227_(new Vec3(20.5, 60.0, 0.5)));
            UUID stateId = UUID.randomUUID();
            rows.add(measureAxis("scan_density", "corridor_entities", Integer.toString(density),
                    SHOTS_PER_SAMPLE,
                    shots -> GunItem.setAmmo(gun, fireMode, shots),
                    shots -> fireBurst(gunItem, shooter, fireMode, stateId, shots),
                    "miss ray over corridor"));
            // Targets and shooter are cleared before the next density so entities do not pile up
            // between rows.
            discardAll(spawned);
            releaseShooter(shooter);
        }
        return rows;
    }

    @NotNull
    private static List<Row> hitResolutionSweep(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<Row> rows = new ArrayList<>();
        // Two rows against the same kind of target at the same range; the traited shooter adds a
        // damage multiplier, flat damage and a 0.5 crit chance, so any difference between the rows
        // comes from those attributes.
        for (String axisValue : new String[] {"plain", "traited"}) {
            FakePlayer shooter = fakeShooter(level, "hit_" + axisValue);
            ItemStack gun = equipGun(helper, shooter);
            GunItem gunItem = (GunItem) gun.m_41720_();
            FireModeInstance fireMode = resolveFireMode(gun);
            setAttribute(shooter, PBEventAttributes.INACCURACY_MULT.get(), 0.0);
            if ("traited".equals(axisValue)) {
                setAttribute(shooter, PBEventAttributes.BULLET_DAMAGE.get(), 1.15);
                setAttribute(shooter, PBEventAttributes.BULLET_DAMAGE_FLAT.get(), 2.0);
                setAttribute(shooter, PBEventAttributes.CRIT_CHANCE.get(), 0.5);
            }
            // Tank target, healed before every sample, so each shot stays a
            // live torso hit.
            Zombie target = spawnTankTarget(helper, new Vec3(8.5, 2.0, 0.5));
            aim(shooter, helper.m_177227_(SHOOTER_POS), chestOf(target));
            UUID stateId = UUID.randomUUID();
            rows.add(measureAxis("hit_resolution", "shooter", axisValue, SHOTS_PER_SAMPLE,
                    shots -> {
                        GunItem.setAmmo(gun, fireMode, shots);
                        // Runs inside prepareSample, which measureAxis calls outside the timed
                        // window, so refilling and healing are not counted in the timings.
                        target.m_21153_((float) TANK_TARGET_HEALTH);
                    },
                    shots -> fireBurst(gunItem, shooter, fireMode, stateId, shots),
                    "torso hit at 8 blocks"));
            target.m_146870_();
            releaseShooter(shooter);
        }
        return rows;
    }

    /**
     * Three rows, pierce, ricochet and chain, each with its own named shooter, attributes and
     * fixtures, built and torn down in turn so one mechanic's entities or blocks cannot affect the
     * next.
     */
    @NotNull
    private static List<Row> mechanicsSweep(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<Row> rows = new ArrayList<>();

        // Piercing: four zombies in a straight file.
        FakePlayer shooter = fakeShooter(level, "pierce");
        ItemStack gun = equipGun(helper, shooter);
        GunItem gunItem = (GunItem) gun.m_41720_();
        FireModeInstance fireMode = resolveFireMode(gun);
        setAttribute(shooter, PBEventAttributes.INACCURACY_MULT.get(), 0.0);
        // Piercing is set to four with a chance of 1.0, matching the four zombies placed below.
        setAttribute(shooter, PBEventAttributes.PIERCING.get(), 4.0);
        setAttribute(shooter, PBEventAttributes.PIERCING_CHANCE.get(), 1.0);
        List<Entity> spawned = new ArrayList<>(4);
        Zombie first = null;
        // first keeps the nearest zombie at x=6.5; the others follow at 8.5, 10.5 and 12.5 on the
        // same line, so the ray aimed at the first chest runs on through the rest.
        for (int index = 0; index < 4; index++) {
            Zombie zombie = spawnTarget(helper, new Vec3(6.5 + 2.0 * index, 2.0, 0.5), true);
            if (first == null) {
                first = zombie;
            }
            spawned.add(zombie);
        }
        aim(shooter, helper.m_177227_(SHOOTER_POS), chestOf(first));
        UUID stateId = UUID.randomUUID();
        rows.add(measureAxis("mechanics", "mechanic", "pierce", SHOTS_PER_SAMPLE,
                shots -> GunItem.setAmmo(gun, fireMode, shots),
                shots -> fireBurst(gunItem, shooter, fireMode, stateId, shots),
                "piercing 4 through aligned file"));
        discardAll(spawned);
        releaseShooter(shooter);

        // Ricochet: a wall ten blocks ahead with guaranteed bounces (up to 4),
        // cleared again after the measurement.
        FakePlayer ricochetShooter = fakeShooter(level, "ricochet");
        ItemStack ricochetGun = equipGun(helper, ricochetShooter);
        GunItem ricochetGunItem = (GunItem) ricochetGun.m_41720_();
        FireModeInstance ricochetFireMode = resolveFireMode(ricochetGun);
        setAttribute(ricochetShooter, PBEventAttributes.INACCURACY_MULT.get(), 0.0);
        setAttribute(ricochetShooter, PBEventAttributes.RICOCHET_CHANCE.get(), 1.0);
        setAttribute(ricochetShooter, PBEventAttributes.RICOCHET_BOUNCES.get(), 4.0);
        // The wall covers x=10, y 1 to 6 and z -2 to 3, 36 positions, around the aim point (10.5,
        // 3.5, 0.5).
        List<BlockPos> wall = new ArrayList<>();
        for (int y = 1; y <= 6; y++) {
            for (int z = -2; z <= 3; z++) {
                wall.add(new BlockPos(10, y, z));
            }
        }
        // The same list is used after the measurement to set every position back, so the cleanup
        // covers exactly the blocks placed here.
        wall.forEach(pos -> helper.m_177245_(pos, Blocks.f_50075_));
        aim(ricochetShooter, helper.m_177227_(SHOOTER_POS), helper.m_177227_(new Vec3(10.5, 3.5, 0.5)));
        UUID ricochetStateId = UUID.randomUUID();
        rows.add(measureAxis("mechanics", "mechanic", "ricochet", SHOTS_PER_SAMPLE,
                shots -> GunItem.setAmmo(ricochetGun, ricochetFireMode, shots),
                shots -> fireBurst(ricochetGunItem, ricochetShooter, ricochetFireMode, ricochetStateId, shots),
                "guaranteed bounce off iron wall"));
        wall.forEach(pos -> helper.m_177245_(pos, Blocks.f_50016_));
        releaseShooter(ricochetShooter);

        // Chain: three clustered targets around the primary inside the chain range.
        FakePlayer chainShooter = fakeShooter(level, "chain");
        ItemStack chainGun = equipGun(helper, chainShooter);
        GunItem chainGunItem = (GunItem) chainGun.m_41720_();
        FireModeInstance chainFireMode = resolveFireMode(chainGun);
        setAttribute(chainShooter, PBEventAttributes.INACCURACY_MULT.get(), 0.0);
        setAttribute(chainShooter, PBEventAttributes.CHAIN_TARGETS.get(), 3.0);
        setAttribute(chainShooter, PBEventAttributes.CHAIN_RANGE.get(), 8.0);
        List<Entity> chainSpawned = new ArrayList<>(4);
        // The primary sits on the aim line at x=8.5; the other three are about 2.8, 2.8 and 4
        // blocks from it, all within the chain range of 8.
        Zombie primary = spawnTarget(helper, new Vec3(8.5, 2.0, 0.5), true);
        chainSpawned.add(primary);
        chainSpawned.add(spawnTarget(helper, new Vec3(10.5, 2.0, 2.5), true));
        chainSpawned.add(spawnTarget(helper, new Vec3(10.5, 2.0, -1.5), true));
        chainSpawned.add(spawnTarget(helper, new Vec3(12.5, 2.0, 0.5), true));
        aim(chainShooter, helper.m_177227_(SHOOTER_POS), chestOf(primary));
        UUID chainStateId = UUID.randomUUID();
        rows.add(measureAxis("mechanics", "mechanic", "chain", SHOTS_PER_SAMPLE,
                shots -> GunItem.setAmmo(chainGun, chainFireMode, shots),
                shots -> fireBurst(chainGunItem, chainShooter, chainFireMode, chainStateId, shots),
                "chain 3 across clustered targets"));
        discardAll(chainSpawned);
        releaseShooter(chainShooter);
        return rows;
    }

    @NotNull
    private static List<Row> burstSizeSweep(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<Row> rows = new ArrayList<>();
        FakePlayer shooter = fakeShooter(level, "burst");
        ItemStack gun = equipGun(helper, shooter);
        GunItem gunItem = (GunItem) gun.m_41720_();
        FireModeInstance fireMode = resolveFireMode(gun);
        setAttribute(shooter, PBEventAttributes.INACCURACY_MULT.get(), 0.0);
        Zombie target = spawnTankTarget(helper, new Vec3(8.5, 2.0, 0.5));
        aim(shooter, helper.m_177227_(SHOOTER_POS), chestOf(target));
        UUID stateId = UUID.randomUUID();
        for (int burst : BURST_SIZES) {
            // shotsPerSample is the burst size itself, so per-shot figures divide by it: a
            // 128-shot burst timed at 1,280,000 ns reports 10,000 ns per shot.
            rows.add(measureAxis("burst_size", "shots_per_burst", Integer.toString(burst), burst,
                    shots -> {
                        GunItem.setAmmo(gun, fireMode, shots);
                        target.m_21153_((float) TANK_TARGET_HEALTH);
                    },
                    shots -> fireBurst(gunItem, shooter, fireMode, stateId, shots),
                    "torso hit at 8 blocks"));
        }
        target.m_146870_();
        releaseShooter(shooter);
        return rows;
    }

    // -------------------------------------------------------------------------
    // Measurement
    // -------------------------------------------------------------------------

    @NotNull
    private static Row measureAxis(String sweep, String axis, String axisValue, int shotsPerSample,
                                   IntConsumer prepareSample, IntConsumer burst, String note) {
        // Warmup samples run the same prepare-then-fire pair as measured ones, but nothing is
        // recorded.
        for (int sample = 0; sample < WARMUP_SAMPLES; sample++) {
            prepareSample.accept(shotsPerSample);
            burst.accept(shotsPerSample);
        }
        // Each entry holds one sample's average per shot, not a single shot's time.
        long[] perShotNanos = new long[MEASURED_SAMPLES];
        // These counters are read once around the whole measured loop, so the allocation and GC
        // totals include the prepare steps, unlike the timings.
        long gcCountBefore = totalGcCollections();
        long gcTimeBefore = totalGcTimeMs();
        long bytesBefore = currentThreadAllocatedBytes();
        long totalNanos = 0L;
        for (int sample = 0; sample < MEASURED_SAMPLES; sample++) {
            prepareSample.accept(shotsPerSample);
            // Only the burst sits inside the timed window.
            long started = System.nanoTime();
            burst.accept(shotsPerSample);
            long elapsed = System.nanoTime() - started;
            // Integer division truncates: 1,000,007 ns over 32 shots stores 31,250.
            perShotNanos[sample] = elapsed / shotsPerSample;
            // The mean is computed from the untruncated total, so it can differ slightly from an
            // average of the stored per-sample values.
            totalNanos += elapsed;
        }
        long bytesAfter = currentThreadAllocatedBytes();
        // Long arithmetic; the largest burst gives 24 × 128 = 3072 shots.
        long totalShots = (long) MEASURED_SAMPLES * shotsPerSample;
        // percentile needs ascending input.
        long[] sortedNanos = perShotNanos.clone();
        Arrays.sort(sortedNanos);
        // Allocation per shot becomes -1 whenever either reading is -1; GC figures are the
        // differences of the summed collector counters.
        return new Row(sweep, axis, axisValue, shotsPerSample, MEASURED_SAMPLES,
                (double) totalNanos / totalShots,
                percentile(sortedNanos, 0.50), percentile(sortedNanos, 0.95), percentile(sortedNanos, 0.99),
                bytesBefore < 0L || bytesAfter < 0L ? -1L : (bytesAfter - bytesBefore) / totalShots,
                totalGcCollections() - gcCountBefore, totalGcTimeMs() - gcTimeBefore,
                note);
    }

    /**
     * Sends the requests back to back on the calling thread with the same state id and slot, each
     * with a new correlation id and seed; nothing here reloads, so the ammo comes only from the
     * caller's setAmmo.
     */
    private static void fireBurst(GunItem gunItem, FakePlayer shooter, FireModeInstance fireMode,
                                  UUID stateId, int shots) {
        for (int shot = 0; shot < shots; shot++) {
            gunItem.handleClientHitScanFireRequest(shooter, fireMode, stateId, GUN_SLOT,
                    nextCorrelationId++, true, nextSeed++);
        }
    }

    // -------------------------------------------------------------------------
    // Fixtures
    // -------------------------------------------------------------------------

    @NotNull
    private static FakePlayer fakeShooter(ServerLevel level, String name) {
        // nameUUIDFromBytes gives a name-based UUID, so the same name always yields the same
        // profile id and only different names yield distinct shooters.
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("pointblankevents:hitscan_benchmark_" + name)
                        .getBytes(StandardCharsets.UTF_8)),
                "pbe_hs_" + name);
        return new FakePlayer(level, profile);
    }

    /**
     * Only raises the player-list view distance to 10 when it is lower; higher settings are left
     * alone.
     */
    private static void ensureServerViewDistance(ServerLevel level) {
        if (level.m_7654_().m_6846_().m_11312_() < 10) {
            level.m_7654_().m_6846_().m_11217_(10);
        }
    }

    @NotNull
    private static FireModeInstance resolveFireMode(ItemStack gun) {
        // Prefers the mode already stored on the stack, falls back to the first declared main fire
        // mode, and throws if there is none.
        FireModeInstance current = GunItem.getFireModeInstance(gun);
        if (current != null) {
            return current;
        }
        List<FireModeInstance> declared = ((GunItem) gun.m_41720_()).getMainFireModes();
        if (declared == null || declared.isEmpty()) {
            throw new IllegalStateException("Benchmark gun " + BENCHMARK_GUN + " declares no fire modes");
        }
        return declared.get(0);
    }

    @NotNull
    private static ItemStack equipGun(GameTestHelper helper, FakePlayer shooter) {
        // The assertion reports the missing gun, and the throw stops execution here, so callers'
        // casts to GunItem always see a GunItem.
        Item item = ForgeRegistries.ITEMS.getValue(BENCHMARK_GUN);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank benchmark gun " + BENCHMARK_GUN);
        if (!(item instanceof GunItem)) {
            throw new IllegalStateException("Missing Point Blank benchmark gun " + BENCHMARK_GUN);
        }
        ItemStack gun = new ItemStack(item);
        // Materialize the NBT tag up front: GunItem.setAmmo no-ops on stacks
        // without one.
        gun.m_41784_();
        // The gun goes into GUN_SLOT and that slot is selected, matching the slot index sent with
        // every fire request.
        shooter.m_150109_().m_6836_(GUN_SLOT, gun);
        shooter.m_150109_().f_35977_ = GUN_SLOT;
        return gun;
    }

    @NotNull
    private static Zombie spawnTarget(GameTestHelper helper, Vec3 relativePos, boolean invulnerable) {
        Zombie zombie = helper.m_177173_(EntityType.f_20501_, relativePos);
        // Still, silent, adult, persistent target.
        zombie.m_21557_(true);
        zombie.m_20225_(true);
        zombie.m_6863_(false);
        zombie.m_21530_();
        // Invulnerable targets serve the corridor, piercing and chain fixtures; the smoke test and
        // tank targets pass false so they can lose health.
        zombie.m_20331_(invulnerable);
        return zombie;
    }

    @NotNull
    private static Zombie spawnTankTarget(GameTestHelper helper, Vec3 relativePos) {
        Zombie zombie = spawnTarget(helper, relativePos, false);
        // Max health is raised before health is set, so the 10,000 value is not capped by the
        // default maximum; the null check skips the raise if the attribute is absent.
        AttributeInstance maxHealth = zombie.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(TANK_TARGET_HEALTH);
        }
        zombie.m_21153_((float) TANK_TARGET_HEALTH);
        return zombie;
    }

    @NotNull
    private static Vec3 chestOf(Zombie target) {
        // Adds CHEST_OFFSET upward, e.g. a zombie standing at y=2.0 gives a chest point at y=3.1.
        return target.m_20182_().m_82520_(0.0, CHEST_OFFSET, 0.0);
    }

    /**
     * Places the fake player at {@code standAt} and turns its current and
     * previous-tick rotations, head and body yaw toward {@code lookAt}.
     */
    private static void aim(FakePlayer shooter, Vec3 standAt, Vec3 lookAt) {
        // The first placement uses zero rotation so the eye position read on the next line
        // reflects the new stand point.
        shooter.m_7678_(standAt.f_82479_, standAt.f_82480_, standAt.f_82481_, 0.0F, 0.0F);
        Vec3 direction = lookAt.m_82546_(shooter.m_146892_()).m_82541_();
        // Yaw from atan2(-x, z): a target straight down +x gives direction (1, 0, 0) and yaw =
        // atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        // The clamp keeps rounding from pushing the value outside [-1, 1], where asin would return
        // NaN; aiming upward gives a negative pitch.
        float pitch = (float) Math.toDegrees(-Math.asin(Mth.m_14008_(direction.f_82480_, -1.0, 1.0)));
        shooter.m_7678_(standAt.f_82479_, standAt.f_82480_, standAt.f_82481_, yaw, pitch);
        // Previous-tick values equal the current ones, so a view vector taken at any partial tick,
        // such as the 0.0 used in the smoke test, points the same way.
        shooter.f_19859_ = yaw;
        shooter.f_19860_ = pitch;
        shooter.m_5616_(yaw);
        shooter.f_20886_ = yaw;
        shooter.f_20883_ = yaw;
        shooter.f_20884_ = yaw;
    }

    /**
     * Overwrites the value on the player's attribute instance; a player without that attribute is
     * skipped with no error, leaving the row's results unchanged.
     */
    private static void setAttribute(Player player, Attribute attribute, double value) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null) {
            instance.m_22100_(value);
        }
    }

    private static void discardAll(List<Entity> spawned) {
        // The list is cleared after removal, so calling this again with it removes nothing more.
        spawned.forEach(Entity::m_146870_);
        spawned.clear();
    }

    private static void releaseShooter(FakePlayer shooter) {
        // Clear the gun slot and run the logout handler so per-player state
        // does not accumulate across fake players.
        shooter.m_150109_().m_6836_(GUN_SLOT, ItemStack.f_41583_);
        CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(shooter));
    }

    // -------------------------------------------------------------------------
    // Reporting
    // -------------------------------------------------------------------------

    @NotNull
    private static Path writeResults(List<Row> rows) throws IOException {
        // Created if absent; each run gets its own file named by epoch milliseconds, so earlier
        // results are kept.
        Path directory = FMLPaths.GAMEDIR.get().resolve("benchmark-results");
        Files.createDirectories(directory);
        Path output = directory.resolve("hitscan-" + Instant.now().toEpochMilli() + ".csv");
        // Columns follow the Row field order, thirteen in all.
        StringBuilder csv = new StringBuilder("sweep,axis,axis_value,shots_per_sample,samples,mean_ns_per_shot,p50_ns_per_shot,p95_ns_per_shot,p99_ns_per_shot,alloc_bytes_per_shot,gc_collections,gc_time_ms,note\n");
        for (Row row : rows) {
            // Only the note is quoted, with double quotes swapped for single quotes to keep the
            // quoting valid; the other text fields come from fixed strings in this class.
            csv.append(row.sweep()).append(',')
                    .append(row.axis()).append(',')
                    .append(row.axisValue()).append(',')
                    .append(row.shotsPerSample()).append(',')
                    .append(row.samples()).append(',')
                    .append(format(row.meanNsPerShot())).append(',')
                    .append(row.p50NsPerShot()).append(',')
                    .append(row.p95NsPerShot()).append(',')
                    .append(row.p99NsPerShot()).append(',')
                    .append(row.allocBytesPerShot()).append(',')
                    .append(row.gcCollections()).append(',')
                    .append(row.gcTimeMs()).append(',')
                    .append('"').append(row.note().replace('"', '\'')).append('"')
                    .append('\n');
        }
        Files.writeString(output, csv, StandardCharsets.UTF_8);
        return output;
    }

    /**
     * Nearest-rank percentile: index ceil(n × q) - 1, clamped to [0, n - 1]; with n=24, q=0.50
     * picks index 11 and q=0.99 picks the maximum at index 23.
     */
    private static long percentile(long[] sorted, double quantile) {
        int index = Math.max(0, Math.min(sorted.length - 1,
                (int) Math.ceil(sorted.length * quantile) - 1));
        return sorted[index];
    }

    private static boolean enabled() {
        // System.getenv returns null when the variable is unset and parseBoolean(null) is false,
        // so an unset variable disables the sweep.
        return Boolean.parseBoolean(System.getenv(ENABLE_ENV));
    }

    @NotNull
    private static String format(double value) {
        // Locale.ROOT keeps the decimal separator a period on any system locale, which the
        // comma-separated output relies on.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Nullable
    private static ThreadMXBean resolveThreadAllocationBean() {
        // Needs the com.sun.management extension of the thread bean; if allocation tracking is
        // supported but off, it is switched on here.
        if (ManagementFactory.getThreadMXBean() instanceof ThreadMXBean bean
                && bean.isThreadAllocatedMemorySupported()) {
            if (!bean.isThreadAllocatedMemoryEnabled()) {
                bean.setThreadAllocatedMemoryEnabled(true);
            }
            return bean;
        }
        return null;
    }

    private static long currentThreadAllocatedBytes() {
        // -1 is the sentinel that measureAxis checks before computing allocation per shot.
        return THREAD_ALLOCATION_BEAN == null
                ? -1L
                : THREAD_ALLOCATION_BEAN.getCurrentThreadAllocatedBytes();
    }

    private static long totalGcCollections() {
        long total = 0L;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = bean.getCollectionCount();
            // A collector reports -1 when its count is undefined; such values are skipped so they
            // cannot lower the total.
            if (count > 0L) {
                total += count;
            }
        }
        return total;
    }

    private static long totalGcTimeMs() {
        long total = 0L;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long time = bean.getCollectionTime();
            // Same rule as the count: a -1 time is skipped rather than subtracted.
            if (time > 0L) {
                total += time;
            }
        }
        return total;
    }

    /**
     * One result line: the nanosecond fields are per shot, the GC fields are deltas over the
     * measured loop, and allocBytesPerShot is -1 when allocation tracking is unavailable.
     */
    private record Row(String sweep, String axis, String axisValue, int shotsPerSample, int samples,
                       double meanNsPerShot, long p50NsPerShot, long p95NsPerShot, long p99NsPerShot,
                       long allocBytesPerShot, long gcCollections, long gcTimeMs, String note) {
    }
}
