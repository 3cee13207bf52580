/*
 * Boots a pack with heat profiles for m4a1, glock17 and m4a1mod1, given into slots 0 to 2 along
 * with ammo. The tests then check HeatService's heat and lockout against the level time that now
 * reads. overheat drives the rifle to its cap, into lockout and back out through cooling. profiles
 * checks a pistol profile without over_heat_time and a profile with per_shot 0.
 */
package org.bridatro.pointblankevents.gunjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.world.item.ItemStack;
import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.service.HeatService;
import standin.start.ServerStart;

/** Gun heat builds per shot, locks the gun out at its ceiling and cools down. */
class HeatTest {
    private static ServerStart start;

    /**
     * Built once and not reset between tests; the two tests stay independent only because each
     * uses a different gun.
     */
    private static ServerStart start() {
        if (start == null) {
            start = Pack.boot("heat_profiles/rifle", "{\"items\": [\"pointblank:m4a1\"], \"heat\": {\"max\": 100,"
                    + " \"per_shot\": 40, \"cooling_multiplier\": 10, \"cooling_delay\": 500, \"over_heat_time\": 2000}}",
                    "heat_profiles/pistol", "{\"items\": [\"pointblank:glock17\"], \"heat\": {\"max\": 50,"
                    + " \"per_shot\": 30, \"cooling_multiplier\": 20}}",
                    "heat_profiles/broken", "{\"items\": [\"pointblank:m4a1mod1\"], \"heat\": {\"max\": 50,"
                    + " \"per_shot\": 0, \"cooling_multiplier\": 20}}");
            Pack.run(start, "give pointblank:m4a1", "give pointblank:glock17", "give pointblank:m4a1mod1",
                    "give pointblank:ammo556 64", "give pointblank:ammo9mm 64");
        }
        return start;
    }

    /**
     * Heat and lockout are computed from a time argument, so every check passes the current
     * reading.
     */
    private static long now() {
        return start.level.m_46467_();
    }

    private static int ammo(ItemStack gun) {
        return GunItem.getAmmo(gun, GunItem.getFireModeInstance(gun));
    }

    @Test
    void shotsHeatTheGunUntilItLocksOutThenItCools() throws Throwable {
        InGame.run(HeatTest.class, "overheat");
    }

    static void overheat() {
        ServerStart start = start();
        // One rifle shot adds per_shot 40.
        Pack.run(start, "select 0", "reload", "fire");
        ItemStack gun = start.player.m_21205_();
        assertEquals(40.0, HeatService.heat(gun, now()), 1e-6);
        // Two more shots would reach 120, which is clamped to the 100 max and starts the lockout.
        Pack.run(start, "fire", "fire");
        assertEquals(100.0, HeatService.heat(gun, now()), 1e-6, "clamped to max");
        assertTrue(HeatService.lockedOut(gun, now()));
        int before = ammo(gun);
        Pack.run(start, "fire");
        assertEquals(before, ammo(gun), "a locked-out gun does not fire");
        // 40 ticks is 2 s, which covers the 2000 over_heat_time. After the 500 delay, 1.5 s of
        // cooling remain, giving 10 × 1.5² = 22.5 off 100.
        Pack.run(start, "tick 40");
        assertFalse(HeatService.lockedOut(gun, now()));
        assertEquals(100.0 - 10 * 1.5 * 1.5, HeatService.heat(gun, now()), 1e-6, "quadratic cooling after the delay");
        Pack.run(start, "fire");
        assertEquals(before - 1, ammo(gun), "fires again once the lockout is over");
    }

    @Test
    void profilesWithoutLockoutKeepFiringAndBrokenProfilesAreSkipped() throws Throwable {
        InGame.run(HeatTest.class, "profiles");
    }

    static void profiles() {
        ServerStart start = start();
        // Three pistol shots would make 90, which is clamped to 50, and 17 - 3 leaves 14 rounds.
        Pack.run(start, "select 1", "reload", "fire", "fire", "fire");
        ItemStack pistol = start.player.m_21205_();
        assertEquals(50.0, HeatService.heat(pistol, now()), 1e-6);
        assertFalse(HeatService.lockedOut(pistol, now()), "no over_heat_time: never locks out");
        assertEquals(14, ammo(pistol));
        Pack.run(start, "tick 1");
        // One tick is 0.05 s with no delay, so 20 × 0.05² = 0.05 comes off 50.
        assertEquals(50.0 - 20 * 0.05 * 0.05, HeatService.heat(pistol, now()), 1e-9, "no delay: cools at once");
        // Slot 2 holds the m4a1mod1, whose profile sets per_shot to 0.
        assertFalse(HeatService.overheats(start.player.m_150109_().m_8020_(2)), "per_shot 0 is rejected");
    }
}
