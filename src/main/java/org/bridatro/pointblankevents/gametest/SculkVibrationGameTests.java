/*
 * Checks that gunfire reaches sculk sensors as vibrations, using two server GameTests that share
 * one setup path. Each test places a sensor, builds a FakePlayer, puts the registered test gun in
 * slot 0, picks a fire mode and positions the player. After a delay it sets ammo, fires through
 * fire(), and then calls releaseShooter. equipGun must run before resolveFireMode because the fire
 * mode is read from the returned stack. The static correlation-id and seed counters are shared by
 * both tests and keep rising across every shot in a server run.
 */
package org.bridatro.pointblankevents.gametest;

import com.mojang.authlib.GameProfile;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.service.EnvironmentInteractionService;

/**
 * Server GameTests for sculk vibrations caused by gunfire: a real shot makes a sculk sensor turn ACTIVE, and a
 * same-tick burst dispatches a fixed number of vibrations.
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class SculkVibrationGameTests {

    /**
     * Both test annotations reference this batch name, which groups them into one batch.
     */
    private static final String BATCH = "pointblankevents_sculk_vibration";
    /**
     * equipGun fails the test if the item registry holds no GunItem under this id.
     */
    private static final ResourceLocation TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "ak47");
    /**
     * The same index is used to place the stack, to select the hotbar slot, and as the slot
     * argument of each fire request.
     */
    private static final int GUN_SLOT = 0;

    /**
     * The position is relative to the test structure, and the helper converts it to absolute
     * coordinates before use.
     */
    private static final Vec3 SHOOTER_POS = new Vec3(0.5D, 2.0D, 0.5D);

    /**
     * Each shot advances both counters by one. For example, if this were the first burst of a run,
     * its eight shots would use ids 900000 to 900007 and seeds 777000 to 777007.
     */
    private static int nextCorrelationId = 900_000;
    private static long nextSeed = 777_000L;

    private SculkVibrationGameTests() {
    }

    /**
     * A single shot fired skyward next to a sculk sensor must bring the sensor to the ACTIVE phase.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 400)
    public static void sensorHearsGunfire(@NotNull GameTestHelper helper) {
        ensureServerViewDistance(helper.m_177100_());
        BlockPos sensorPos = new BlockPos(3, 2, 1);
        // The sensor block sits about 2.5 blocks along x and 0.5 along z from the shooter's feet.
        helper.m_177245_(sensorPos, Blocks.f_152500_);
        FakePlayer shooter = fakeShooter(helper.m_177100_(), "hears");
        ItemStack gun = equipGun(helper, shooter);
        FireModeInstance fireMode = resolveFireMode(gun);
        // Pitch -85 points the shot nearly straight up.
        aimSkyward(shooter, helper);

        // Firing waits 40 ticks after setup, and ammo is set to 2 although only one shot is fired.
        helper.m_177306_(40L, () -> {
            GunItem.setAmmo(gun, fireMode, 2);
            fire(gun, shooter, fireMode, 1);
            releaseShooter(shooter);
        });

        // The phase assertion is retried on each tick until the sensor reads ACTIVE, and the test
        // fails if the 400-tick timeout passes first.
        helper.m_177361_(() ->
                helper.m_177255_(sensorPos, SculkSensorBlock.f_154386_, SculkSensorPhase.ACTIVE));
    }

    /**
     * Eight shots fired into the ground within one tick must produce exactly 2 vibration dispatches (1 fire + 1 land),
     * measured as a delta of the service's dispatch counter.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void burstEmitsOneVibrationPerTick(@NotNull GameTestHelper helper) {
        ensureServerViewDistance(helper.m_177100_());
        helper.m_177245_(new BlockPos(0, 2, 4), Blocks.f_152500_);
        FakePlayer shooter = fakeShooter(helper.m_177100_(), "burst");
        ItemStack gun = equipGun(helper, shooter);
        FireModeInstance fireMode = resolveFireMode(gun);
        // Eye height puts the eyes above y 2, so aiming at a y 2 point about three blocks ahead
        // tilts the shot down into the ground.
        aimAt(shooter, helper.m_177227_(SHOOTER_POS), helper.m_177227_(new Vec3(3.5D, 2.0D, 0.5D)));

        helper.m_177306_(10L, () -> {
            GunItem.setAmmo(gun, fireMode, 8);
            // The counter is read before and after the burst inside the same runnable, so all
            // eight shots happen within one tick and the difference covers them.
            long before = EnvironmentInteractionService.dispatchedVibrationCount();
            fire(gun, shooter, fireMode, 8);
            long delta = EnvironmentInteractionService.dispatchedVibrationCount() - before;
            releaseShooter(shooter);
            helper.m_246336_(delta == 2L,
                    "Expected exactly 2 vibration dispatches (1 fire + 1 land) for an 8-shot same-tick burst into the ground, got "
                            + delta);
            // The delayed runnable does not end the test itself, so success is declared explicitly
            // after the assertion passes.
            helper.m_177412_();
        });
    }

    /**
     * Fires {@code shots} shots through GunItem's server-side hit-scan fire request, using a fresh correlation id and
     * seed for each shot.
     */
    private static void fire(@NotNull ItemStack gun, @NotNull FakePlayer shooter,
                             @NotNull FireModeInstance fireMode, int shots) {
        GunItem gunItem = (GunItem) gun.m_41720_();
        // One state id covers every shot of a call, while the correlation id and seed change for
        // each shot.
        UUID stateId = UUID.randomUUID();
        for (int shot = 0; shot < shots; shot++) {
            gunItem.handleClientHitScanFireRequest(shooter, fireMode, stateId, GUN_SLOT, nextCorrelationId++,
                    true, nextSeed++);
        }
    }

    /**
     * Creates a FakePlayer whose UUID is derived deterministically from {@code name}.
     */
    @NotNull
    private static FakePlayer fakeShooter(@NotNull ServerLevel level, @NotNull String name) {
        // nameUUIDFromBytes is deterministic, so "hears" and "burst" each map to the same UUID on
        // every run and to different UUIDs from each other.
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("pointblankevents:sculk_vibration_" + name).getBytes(StandardCharsets.UTF_8)),
                "pbe_sv_" + name);
        return new FakePlayer(level, profile);
    }

    @NotNull
    private static ItemStack equipGun(@NotNull GameTestHelper helper, @NotNull FakePlayer shooter) {
        Item item = ForgeRegistries.ITEMS.getValue(TEST_GUN);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank test gun " + TEST_GUN);
        if (!(item instanceof GunItem)) {
            throw new IllegalStateException("Missing Point Blank test gun " + TEST_GUN);
        }
        ItemStack gun = new ItemStack(item);
        gun.m_41784_();
        shooter.m_150109_().m_6836_(GUN_SLOT, gun);
        // Selecting the slot makes the gun the shooter's held item.
        shooter.m_150109_().f_35977_ = GUN_SLOT;
        return gun;
    }

    @NotNull
    private static FireModeInstance resolveFireMode(@NotNull ItemStack gun) {
        // The mode already stored on the stack is used first; otherwise the first declared main
        // fire mode is used, and an empty or null list ends the test with an exception.
        FireModeInstance current = GunItem.getFireModeInstance(gun);
        if (current != null) {
            return current;
        }
        List<FireModeInstance> declared = ((GunItem) gun.m_41720_()).getMainFireModes();
        if (declared != null && !declared.isEmpty()) {
            return declared.get(0);
        }
        throw new IllegalStateException("Test gun " + TEST_GUN + " declares no fire modes");
    }

    /**
     * Places the shooter at {@code standAt} and turns head and body so the eyes face {@code lookAt}.
     */
    private static void aimAt(@NotNull FakePlayer shooter, @NotNull Vec3 standAt, @NotNull Vec3 lookAt) {
        // The first move uses zero rotation so the eye position used below is taken from standAt
        // before the angles are known.
        shooter.m_7678_(standAt.f_82479_, standAt.f_82480_, standAt.f_82481_, 0.0F, 0.0F);
        Vec3 direction = lookAt.m_82546_(shooter.m_146892_()).m_82541_();
        // Yaw 0 faces +z, so atan2(-dx, dz) gives the heading; a direction of (1,0,0) gives -90
        // degrees. Pitch is -asin(dy), so a downward direction gives a positive pitch. The clamp
        // keeps rounding from pushing dy past ±1 before asin.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) Math.toDegrees(-Math.asin(Mth.m_14008_(direction.f_82480_, -1.0D, 1.0D)));
        shooter.m_7678_(standAt.f_82479_, standAt.f_82480_, standAt.f_82481_, yaw, pitch);
        // The remaining rotation fields all receive the same yaw and pitch, so every stored angle
        // on the entity agrees with the new facing.
        shooter.f_19859_ = yaw;
        shooter.f_19860_ = pitch;
        shooter.m_5616_(yaw);
        shooter.f_20886_ = yaw;
        shooter.f_20883_ = yaw;
        shooter.f_20884_ = yaw;
    }

    /**
     * Places the shooter at {@link #SHOOTER_POS} looking almost straight up.
     */
    private static void aimSkyward(@NotNull FakePlayer shooter, @NotNull GameTestHelper helper) {
        Vec3 standAt = helper.m_177227_(SHOOTER_POS);
        // Here the rotation is fixed and no direction is computed, with yaw 0 and the other
        // rotation fields set to match.
        shooter.m_7678_(standAt.f_82479_, standAt.f_82480_, standAt.f_82481_, 0.0F, -85.0F);
        shooter.f_19860_ = -85.0F;
        shooter.f_19859_ = 0.0F;
        shooter.m_5616_(0.0F);
        shooter.f_20886_ = 0.0F;
        shooter.f_20883_ = 0.0F;
        shooter.f_20884_ = 0.0F;
    }

    /**
     * Raises the server view distance to at least 10 chunks.
     */
    private static void ensureServerViewDistance(@NotNull ServerLevel level) {
        // The distance is only raised, so a configured value of 10 or more is left as it is.
        if (level.m_7654_().m_6846_().m_11312_() < 10) {
            level.m_7654_().m_6846_().m_11217_(10);
        }
    }

    /**
     * Empties the gun slot and unregisters the fake shooter from the combat handler with a synthetic logout event.
     */
    private static void releaseShooter(@NotNull FakePlayer shooter) {
        // The gun slot is emptied before the synthetic logout event is sent to the combat handler.
        shooter.m_150109_().m_6836_(GUN_SLOT, ItemStack.f_41583_);
        CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(shooter));
    }
}
