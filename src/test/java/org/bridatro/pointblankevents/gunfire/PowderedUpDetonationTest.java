/*
 * Reuses the shared GunfireTest game with the powderedup mod requested. It shoots a summoned
 * grenade beside the dummy twice: once with the grenade damage bonus at 0 and once at 100. It then
 * requires the second blast to hurt exactly twice the first. The area bonus is held at 0 so that
 * only the damage changes between the two blasts.
 */
package org.bridatro.pointblankevents.gunfire;

import static org.bridatro.pointblankevents.gunfire.GunfireTest.hold;
import static org.bridatro.pointblankevents.gunfire.GunfireTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.dummy.TestDummy;
import org.bridatro.powderedup.entity.GrenadeEntity;
import standin.start.ServerStart;

/** With PowderedUp loaded, a shot sets off its grenade through the mod's compat path, with the shot's bonus. */
class PowderedUpDetonationTest {
    @Test
    void aShotPowderedUpGrenadeDetonatesWithTheDamageBonus() throws Throwable {
        InGame.run(PowderedUpDetonationTest.class, "detonate");
    }

    static void detonate() throws Exception {
        // GunfireTest.start returns an existing game unchanged, so this property is set before
        // that call.
        System.setProperty("fml.extraMods", "powderedup");
        ServerStart start = GunfireTest.start();
        // The config field changes directly through reflection and stays set for the rest of the
        // run.
        ShotMechanicsTest.setConfig("SHOOT_GRENADE_AOE_BONUS_PERCENT", 0.0);
        run("give pointblank:ammo9mm 30", "look 0 0");
        hold("pointblank:glock17");
        run("reload", "vevents dummy clear", "vevents dummy spawn");
        TestDummy dummy = ShotMechanicsTest.dummies(start.level).get(0);

        ShotMechanicsTest.setConfig("SHOOT_GRENADE_DAMAGE_BONUS_PERCENT", 0.0);
        float plain = shootGrenade(dummy);
        // The dummy is reset and 20 ticks pass, so the second blast meets the same dummy state and
        // the gun's rate check allows the next shot.
        run("vevents dummy reset", "tick 20");
        ShotMechanicsTest.setConfig("SHOOT_GRENADE_DAMAGE_BONUS_PERCENT", 100.0);
        float doubled = shootGrenade(dummy);
        assertTrue(plain > 0.0F, "the blast reaches the dummy");
        assertEquals(2.0F * plain, doubled, 1.0E-3F, "a 100% damage bonus doubles the blast");
    }

    /** Summons a grenade beside the dummy, shoots it and returns the damage the dummy took. */
    private static float shootGrenade(TestDummy dummy) throws Exception {
        float before = dummy.m_21223_();
        // The grenade is summoned at 2.5 1 6.5, directly under the point that the look command
        // below aims at.
        run("summon powderedup:grenade 2.5 1 6.5");
        GrenadeEntity grenade = GunfireTest.only(GrenadeEntity.class);
        run("look at 2.5 1.1 6.5", "fire");
        assertTrue(grenade.m_213877_(), "the shot detonates the grenade");
        // Damage taken is the health reading before the shot minus the reading after it.
        return before - dummy.m_21223_();
    }
}
