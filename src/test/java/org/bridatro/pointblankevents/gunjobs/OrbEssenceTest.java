/*
 * Runs two in-game checks of orb drops on one cached server. start() boots a datapack whose spray
 * trait drops 99 test:spark orbs living 20 ticks on a kill, and whose orb_pickup rule answers only
 * test:other; it then paves stone and equips a loaded m4a1. Each @Test passes the name of a static
 * method to InGame.run. kill() summons a zombie and shoots it dead, entities() lists live entities
 * of a class, and ammo() reads the held gun's ammo. Both bodies end with "vevents trait clear" so
 * traits added by one do not carry into the other.
 */
package org.bridatro.pointblankevents.gunjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.network.EssenceFlightS2CPacket;
import org.bridatro.pointblankevents.pickup.PickupOrb;
import standin.start.ServerStart;

/** A kill drops pickup orbs that the player picks up, and sends the player an essence flight. */
class OrbEssenceTest {
    /**
     * Set on first use and kept for the whole class, so both tests share one world, player and
     * inventory.
     */
    private static ServerStart start;

    private static ServerStart start() {
        if (start == null) {
            start = Pack.boot("combat_traits/spray", "{\"rules\": [{\"id\": \"d\", \"trigger\": \"kill\", \"effects\":"
                    + " {\"dropOrbs\": {\"kind\": \"test:spark\", \"count\": 99, \"lifetimeTicks\": 20}}},"
                    + " {\"id\": \"c\", \"trigger\": \"orb_pickup\", \"orb\": \"test:other\","
                    + " \"effects\": {\"restoreAmmo\": 5}}]}");
            // Paves a 7 by 10 stone patch at y -1, over x -3..3 and z 3..12, around the zombie's
            // spot at z 5.
            for (int x = -3; x <= 3; x++) {
                for (int z = 3; z <= 12; z++) {
                    Pack.run(start, "setblock " + x + " -1 " + z + " minecraft:stone");
                }
            }
            // Runs once with the boot: the gun goes into slot 0 and is reloaded from the 64 rounds
            // before any shot.
            Pack.run(start, "give pointblank:m4a1", "give pointblank:ammo556 64", "select 0", "reload", "look 0 0");
        }
        return start;
    }

    private static List<Entity> entities(Class<?> type) {
        // type.isInstance also matches subclasses; entities for which m_213877_ is true are left
        // out.
        return start.level.m_143280_(EntityTypeTest.m_156916_(Entity.class), e -> type.isInstance(e) && !e.m_213877_());
    }

    /** Summons a zombie 5 blocks ahead and fires at it until it dies. */
    private static void kill() {
        Pack.run(start, "summon minecraft:zombie 0.5 0 5");
        // Takes the first living entity that is not the player, so the zombie must be the only
        // other one.
        LivingEntity zombie = (LivingEntity) entities(LivingEntity.class).stream()
                .filter(e -> e != start.player).findFirst().orElseThrow();
        // Up to 10 rounds of one shot and 10 ticks, stopping as soon as m_6084_ reports the zombie
        // no longer alive.
        for (int i = 0; i < 10 && zombie.m_6084_(); i++) {
            Pack.run(start, "fire", "tick 10");
        }
        assertTrue(!zombie.m_6084_(), "the zombie was shot dead");
    }

    private static int ammo() {
        ItemStack gun = start.player.m_21205_();
        // Reads the main-hand gun's ammo for its current fire mode.
        return GunItem.getAmmo(gun, GunItem.getFireModeInstance(gun));
    }

    @Test
    void killDropsOrbsThePlayerPicksUpAndSendsAnEssenceFlight() throws Throwable {
        InGame.run(OrbEssenceTest.class, "orbs");
    }

    static void orbs() {
        ServerStart start = start();
        Pack.run(start, "vevents trait add pointblankevents:examples/orb_tour",
                "vevents trait add pointblankevents:examples/essence_tour", "packets");
        kill();
        // Output of the second packets command, searched for an essence flight addressed to the
        // player's entity id.
        List<String> sent = Pack.run(start, "packets");
        assertTrue(sent.stream().anyMatch(p -> p.startsWith("EssenceFlightS2CPacket[")
                && p.contains("toEntity=" + start.player.m_19879_())), sent.toString());
        List<Entity> orbs = entities(PickupOrb.class);
        // The two example traits together must leave exactly two orbs after the kill.
        assertEquals(2, orbs.size());
        int before = ammo();
        for (Entity orb : orbs) {
            // Stands on each orb's x and z at y 0 for 20 ticks, then goes back to the start.
            Pack.run(start, "tp " + orb.m_20185_() + " 0 " + orb.m_20189_(), "tick 20");
        }
        Pack.run(start, "tp 0.5 0 0.5");
        assertEquals(List.of(), entities(PickupOrb.class));
        // Two orbs at 3 each add 6, capped at 30: 20 before gives 26, and 27 before gives 30.
        assertEquals(Math.min(30, before + 6), ammo(), "each orb restores 3");
        Pack.run(start, "vevents trait clear");
    }

    @Test
    void orbDropsAreCappedExpireUnclaimedAndAnswerOnlyTheirKind() throws Throwable {
        InGame.run(OrbEssenceTest.class, "orbRules");
    }

    static void orbRules() {
        ServerStart start = start();
        Pack.run(start, "vevents trait add test:spray");
        kill();
        // The spray rule asks for 99 orbs; only 16 may appear.
        assertEquals(16, entities(PickupOrb.class).size(), "count is capped at 16");
        int before = ammo();
        // Standing at z 7 for 10 ticks picks up some orbs, but rule c only answers test:other, so
        // the ammo stays put.
        Pack.run(start, "tp 0.5 0 7", "tick 10");
        assertTrue(entities(PickupOrb.class).size() < 16, "orbs in range are collected");
        assertEquals(before, ammo(), "an orb_pickup rule for another kind does not answer");
        // At z -50 nothing is picked up, and after 20 more ticks the 20-tick lifetime has passed
        // for every orb left.
        Pack.run(start, "tp 0.5 0 -50", "tick 20");
        assertEquals(List.of(), entities(PickupOrb.class), "unclaimed orbs vanish after their lifetime");
        // Goes back to the start and clears traits so the shared server is clean for the other
        // test.
        Pack.run(start, "tp 0.5 0 0.5", "vevents trait clear");
    }
}
