/*
 * Fires hit-scan shots from the shared GunfireTest game at dummies, blocks and grenades placed by
 * console commands. shotMechanics walks through piercing, wallbang, dripstone, sculk sensor,
 * target block and a homing missile, cleaning up between steps. shotGrenade compares a shot
 * grenade's blast with an unshot one at a 100% damage bonus. The dummies and setConfig helpers are
 * also used by PowderedUpDetonationTest.
 */
package org.bridatro.pointblankevents.gunfire;

import static org.bridatro.pointblankevents.gunfire.GunfireTest.hold;
import static org.bridatro.pointblankevents.gunfire.GunfireTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.vicmatskiv.pointblank.entity.SlowProjectile;
import com.vicmatskiv.pointblank.item.AmmoItem;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;
import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.config.PBEventsConfig;
import org.bridatro.pointblankevents.dummy.TestDummy;
import standin.start.ServerStart;

/** What a hit-scan shot does past its first hit, fired from the server console. */
class ShotMechanicsTest {
    @Test
    void shotsPierceWallbangAndSetOffTheEnvironment() throws Throwable {
        InGame.run(ShotMechanicsTest.class, "shotMechanics");
    }

    @Test
    void aGrenadeShotOutOfTheAirDealsItsDamageBonus() throws Throwable {
        InGame.run(ShotMechanicsTest.class, "shotGrenade");
    }

    /**
     * Applies the same filter as GunfireTest.only but allows any count, for stacks of dummies.
     */
    static List<TestDummy> dummies(ServerLevel level) {
        return level.m_143280_(EntityTypeTest.m_156916_(TestDummy.class), e -> !e.m_213877_());
    }

    static void shotMechanics() throws Exception {
        ServerStart start = GunfireTest.start();
        ServerLevel level = start.level;
        run("give pointblank:ammo9mm 30", "look 0 0");
        hold("pointblank:glock17");
        // Piercing is switched on for exactly one shot. With two stacked dummies each at 95, the
        // shot dealt 5 to both, so it passed through the first.
        run("reload", "vevents dummy clear", "vevents dummy stack 2", "vevents mechanic piercing on 1", "fire",
                "vevents mechanic piercing off");
        assertEquals(List.of(95.0F, 95.0F), dummies(level).stream().map(TestDummy::m_21223_).toList(), "pierced both");

        // Stone at 0 1 3 sits between the player and the dummy, and the 20 ticks clear the gun's
        // rate check.
        run("vevents dummy clear", "vevents dummy spawn", "setblock 0 1 3 minecraft:stone", "tick 20", "fire");
        assertEquals(100.0F, dummies(level).get(0).m_21223_(), "the wall stops the shot");
        // Wallbang is on only for this one shot, so later steps fire normally.
        run("vevents mechanic wallbang on", "fire", "vevents mechanic wallbang off");
        assertTrue(dummies(level).get(0).m_21223_() < 100.0F, "wallbang carries it through");
        // The dummies and the stone are removed so the environment steps and later tests start
        // from an empty line of fire.
        run("vevents dummy clear", "setblock 0 1 3 minecraft:air");

        // The dripstone hangs at 0 3 6, the sensor sits off the line at 3 1 4, and the target
        // block is at 0 1 9. The first aim is the dripstone's center.
        run("setblock 0 3 6 minecraft:pointed_dripstone[vertical_direction=down]", "setblock 3 1 4 minecraft:sculk_sensor",
                "setblock 0 1 9 minecraft:target", "look at 0.5 3.5 6.5", "fire");
        assertTrue(level.m_8055_(new BlockPos(0, 3, 6)).m_60713_(Blocks.f_50016_), "the hanging dripstone is shot loose");
        assertEquals(SculkSensorPhase.ACTIVE, level.m_8055_(new BlockPos(3, 1, 4)).m_61143_(SculkSensorBlock.f_154386_),
                "the shot's vibration reaches the sensor");
        run("look at 0.5 1.5 9", "fire");
        assertTrue(level.m_8055_(new BlockPos(0, 1, 9)).m_61143_(TargetBlock.OUTPUT_POWER) > 0, "the target block fires");

        // The zombie at -4 0 20 is off the "look 0 0" line, so only the missile turning can reach
        // it. The 20 ticks give it flight time.
        run("give pointblank:javelin_missile 2", "summon minecraft:zombie -4 0 20", "look 0 0");
        hold("pointblank:javelin");
        run("reload", "fire", "tick 20");
        assertTrue(GunfireTest.only(Zombie.class).m_21224_(), "the homing missile turns onto the zombie off its line");
    }

    /** The blast of a grenade shot in the air, with a 100% damage bonus, hurts twice what the same blast does unshot. */
    static void shotGrenade() throws Exception {
        ServerStart start = GunfireTest.start();
        // With the area bonus at 0, the damage bonus is the only difference between the two blasts
        // compared below.
        setConfig("SHOOT_GRENADE_AOE_BONUS_PERCENT", 0.0);
        setConfig("SHOOT_GRENADE_DAMAGE_BONUS_PERCENT", 100.0);
        run("give pointblank:ammo9mm 30", "look 0 0");
        hold("pointblank:glock17");
        run("reload", "vevents dummy clear", "vevents dummy spawn");
        TestDummy dummy = dummies(start.level).get(0);
        AmmoItem grenade = (AmmoItem) ForgeRegistries.ITEMS.getValue(new ResourceLocation("pointblank:grenade40mm"));
        double x = dummy.m_20185_() + 1.5;
        double z = dummy.m_20189_();

        // The grenade is created 1.5 blocks beside the dummy at height 1.6, and the shot aims at
        // 1.65 at the same x and z.
        SlowProjectile shot = (SlowProjectile) grenade.createProjectile(start.player, x, 1.6, z);
        start.level.m_7967_(shot);
        run("look at " + x + " 1.65 " + z, "fire");
        assertTrue(shot.m_213877_(), "the shot detonates the grenade");
        float shotBlast = 100.0F - dummy.m_21223_();

        // The dummy is reset before the baseline, so both blasts are measured from 100.
        run("vevents dummy reset", "tick 20");
        SlowProjectile unshot = (SlowProjectile) grenade.createProjectile(start.player, x, 1.6, z);
        start.level.m_7967_(unshot);
        // explodeProjectile sets the grenade off with no shot, giving the unbonused blast at the
        // same spot.
        grenade.explodeProjectile(unshot);
        float blast = 100.0F - dummy.m_21223_();
        assertTrue(blast > 0.0F);
        assertEquals(2.0F * blast, shotBlast, 1.0E-3F);
    }

    /**
     * Looks up the static field of PBEventsConfig by exact name and sets its value, assuming it
     * holds a Double. The change persists in the shared game for later tests.
     */
    @SuppressWarnings("unchecked")
    static void setConfig(String field, double value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = PBEventsConfig.class.getDeclaredField(field);
        f.setAccessible(true);
        ((ForgeConfigSpec.ConfigValue<Double>) f.get(null)).set(value);
    }
}
