/*
 * Boots its own game with an energy pool, two abilities and a trait whose ability_use rule grants
 * regeneration. It then sends ability commands and checks energy and effects. start boots once
 * but, on every call, resets energy to 0, forgets ability state, removes regeneration and stands
 * the player up, so each test begins from the same point. Energy regenerates at 20 per second,
 * which is 1 per tick, so "tick 60" adds 60.
 */
package org.bridatro.pointblankevents.gunjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Pose;
import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.register.PBEventResourcePools;
import org.bridatro.pointblankevents.service.AbilityService;
import org.bridatro.pointblankevents.service.ResourcePoolService;
import standin.start.ServerStart;

/** Resource pools fill and drain; an ability key packet from the client runs the ability on the server. */
class AbilityTest {
    private static final ResourceLocation ENERGY = new ResourceLocation("test", "energy");
    private static ServerStart start;

    private static ServerStart start() {
        if (start == null) {
            // burst is bound to slot 0, costs 50 and has a 40-tick cooldown. vent answers
            // hold_reload for 30, but only while crouching.
            start = Pack.boot("resource_pools/energy", "{\"max\": 100, \"start\": 0, \"regenPerSecond\": 20}",
                    "abilities/burst", "{\"slot\": 0, \"cooldownTicks\": 40, \"costs\": {\"test:energy\": 50}}",
                    "abilities/vent", "{\"input\": \"hold_reload\", \"costs\": {\"test:energy\": 30},"
                            + " \"conditions\": {\"crouching\": true}}",
                    "combat_traits/surge", "{\"rules\": [{\"id\": \"r\", \"trigger\": \"ability_use\","
                            + " \"effects\": {\"mobEffects\": {\"minecraft:regeneration\": 40}}}]}");
            // Only the first boot gives the gun and adds the trait; later calls keep them.
            Pack.run(start, "give pointblank:m4a1", "vevents trait add test:surge");
        }
        // Run on every call, not only at boot, so energy from a previous test does not leak in.
        ResourcePoolService.set(start.player, PBEventResourcePools.indexOf(ENERGY), 0.0);
        AbilityService.forget(start.player);
        start.player.m_21195_(MobEffects.f_19605_);
        start.player.m_20124_(Pose.STANDING);
        return start;
    }

    private static double energy() {
        return ResourcePoolService.value(start.player, ENERGY);
    }

    @Test
    void abilityKeyPacketSpendsThePoolAndRunsTheAbility() throws Throwable {
        InGame.run(AbilityTest.class, "abilityKey");
    }

    static void abilityKey() {
        ServerStart start = start();
        Pack.run(start, "tick 60");
        assertEquals(60.0, energy(), 1e-6, "20 per second over 3 seconds");
        // 60 minus burst's cost of 50 leaves 10.
        List<String> told = Pack.run(start, "ability 0");
        assertEquals(10.0, energy(), 1e-6);
        assertTrue(start.player.m_21023_(MobEffects.f_19605_), "the ability_use rule ran");
        // The replies include the pool packet sent to the client, carrying the new value 10.0.
        assertTrue(told.contains("ResourcePoolS2CPacket[values=[10.0]]"), told.toString());
    }

    @Test
    void abilitiesRefuseOnCooldownUnaffordableFailedConditionsAndUnknownKeys() throws Throwable {
        InGame.run(AbilityTest.class, "abilityGates");
    }

    static void abilityGates() {
        ServerStart start = start();
        Pack.run(start, "tick 60", "ability 0");
        assertEquals(10.0, energy(), 1e-6, "the first press spends");
        // 30 ticks after the burst, energy is 10 + 30 = 40, still inside the 40-tick cooldown.
        Pack.run(start, "tick 30", "ability 0");
        assertEquals(40.0, energy(), 1e-6, "on cooldown: no spend");
        Pack.run(start, "ability hold_reload", "ability 3", "ability 9", "ability keybind");
        assertEquals(40.0, energy(), 1e-6, "failed condition, unbound slot and input, out-of-range slot");
        // Crouching satisfies vent's condition, so 40 - 30 = 10.
        start.player.m_20124_(Pose.CROUCHING);
        Pack.run(start, "ability hold_reload");
        assertEquals(10.0, energy(), 1e-6, "the input's ability runs once its condition holds");
        // Regeneration is removed so the check below reflects only the next press.
        start.player.m_21195_(MobEffects.f_19605_);
        // 30 + 10 ticks since the burst reach its 40-tick cooldown, but energy is only 10 + 10 =
        // 20, below the cost of 50.
        Pack.run(start, "tick 10", "ability 0");
        assertEquals(20.0, energy(), 1e-6, "cooldown over but 50 is unaffordable");
        assertFalse(start.player.m_21023_(MobEffects.f_19605_), "an unaffordable ability does not run");
        // 20 + 100 would be 120, so reaching exactly 100 shows the cap.
        Pack.run(start, "tick 100");
        assertEquals(100.0, energy(), 1e-6, "regeneration stops at max");
    }
}
