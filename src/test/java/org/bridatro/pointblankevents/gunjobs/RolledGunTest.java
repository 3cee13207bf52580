/*
 * Checks the roll_gun loot function and per-stack gun identity on one cached server. start() boots
 * a datapack with two identical perk traits, several gun definitions and a sidearms tag holding
 * pistol. The rifle is rare, rolls a bullet_damage bonus in 0.1..0.3 and has one column of both
 * perks; pistol is a plain glock; flat has a fixed bullet_damage_flat of 4; abstract has no base;
 * twin has two tables of two columns. Each test body runs "loot" with a JSON function, then reads
 * the held stack back through GunIdentity, StackTraits or its NBT.
 */
package org.bridatro.pointblankevents.gunjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.register.GunRarity;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.service.UnidentifiedGunService;
import org.bridatro.pointblankevents.util.GunIdentity;
import org.bridatro.pointblankevents.util.StackTraits;
import standin.start.ServerStart;

/** The roll_gun loot function, unidentified catalog guns and per-stack gun identity. */
class RolledGunTest {
    /**
     * Built on first use and shared by every test in the class, together with its player and
     * inventory.
     */
    private static ServerStart start;

    private static ServerStart start() {
        if (start == null) {
            // One trait body reused for perk_a and perk_b; the tests only look at which id a roll
            // picks.
            String perk = "{\"rules\": [{\"id\": \"r\", \"trigger\": \"kill\", \"effects\": {\"restoreAmmo\": 1}}]}";
            start = Pack.boot("combat_traits/perk_a", perk, "combat_traits/perk_b", perk,
                    "gun_definitions/rifle", "{\"base\": \"pointblank:m4a1\", \"display\": {\"rarity\": \"rare\"},"
                            + " \"attributes\": {\"pointblankevents:bullet_damage\": {\"amount\": {\"min\": 0.1,"
                            + " \"max\": 0.3}, \"operation\": \"multiply_base\"}}, \"rollTables\": [{\"id\": \"t\","
                            + " \"columns\": [{\"entries\": [\"test:perk_a\", \"test:perk_b\"]}]}]}",
                    "gun_definitions/pistol", "{\"base\": \"pointblank:glock17\"}",
                    "gun_definitions/flat", "{\"base\": \"pointblank:glock17\", \"attributes\":"
                            + " {\"bullet_damage_flat\": {\"min\": 4, \"max\": 4}}}",
                    "gun_definitions/abstract", "{\"display\": {\"rarity\": \"rare\"}}",
                    "gun_definitions/twin", "{\"base\": \"pointblank:m4a1\", \"rollTables\": ["
                            + "{\"id\": \"a\", \"columns\": [{\"id\": \"a1\", \"entries\": [\"test:perk_a\"]},"
                            + " {\"id\": \"a2\", \"entries\": [\"test:perk_b\"]}]},"
                            + " {\"id\": \"b\", \"columns\": [{\"id\": \"b1\", \"entries\": [\"test:perk_a\"]},"
                            + " {\"id\": \"b2\", \"entries\": [\"test:perk_b\"]}]}]}",
                    "gun_definition_tags/sidearms", "{\"values\": [\"test:pistol\"]}");
        }
        return start;
    }

    @Test
    void lootRollRollsRarityAttributesAndPerksOntoTheStack() throws Throwable {
        InGame.run(RolledGunTest.class, "lootRoll");
    }

    static void lootRoll() {
        ServerStart start = start();
        // The rolled stack lands in the main hand, where the asserts below read it.
        Pack.run(start, "loot {\"function\": \"pointblankevents:roll_gun\", \"definition\": \"test:rifle\"}");
        ItemStack gun = start.player.m_21205_();
        assertTrue(gun.m_41720_() instanceof GunItem, gun.toString());
        GunIdentity identity = GunIdentity.read(gun);
        assertEquals(new ResourceLocation("test", "rifle"), identity.definition());
        assertEquals(GunRarity.RARE, identity.rarity());
        List<ResourceLocation> perks = StackTraits.read(gun);
        // The rifle's single table has one column, so exactly one of its two perks is rolled.
        assertEquals(1, perks.size());
        assertTrue(Set.of(new ResourceLocation("test", "perk_a"), new ResourceLocation("test", "perk_b"))
                .contains(perks.get(0)), perks.toString());
        // First entry of list l in the PBEAttrs compound, field v: the rifle's one rolled
        // attribute, which must fall within its min 0.1 and max 0.3.
        double bonus = gun.m_41783_().m_128469_("PBEAttrs").m_128437_("l", Tag.TAG_COMPOUND).m_128728_(0).m_128459_("v");
        assertTrue(bonus >= 0.1 && bonus <= 0.3, "rolled attribute " + bonus);
    }

    @Test
    void lootRollPicksByWeightAndTagAndRefusesBadFunctions() throws Throwable {
        InGame.run(RolledGunTest.class, "lootRules");
    }

    static void lootRules() {
        ServerStart start = start();
        String roll = "loot {\"function\": \"pointblankevents:roll_gun\", ";
        for (int i = 0; i < 8; i++) {
            // A weight of 0 must never be picked and a bare id is a valid entry, so all eight
            // rolls give the pistol.
            Pack.run(start, roll + "\"definitions\": [{\"definition\": \"test:rifle\", \"weight\": 0},"
                    + " \"test:pistol\"]}");
            assertEquals("test:pistol", GunIdentity.read(start.player.m_21205_()).definition().toString());
        }
        // The tag holds only test:pistol, so the second roll leaves the pistol in hand.
        Pack.run(start, roll + "\"definition\": \"test:rifle\"}", roll + "\"tag\": \"test:sidearms\"}");
        assertEquals("test:pistol", GunIdentity.read(start.player.m_21205_()).definition().toString());
        ItemStack held = start.player.m_21205_();
        // A missing definition, one with no base, and an undefined tag roll nothing; assertSame
        // checks that the very same stack object stays in hand.
        Pack.run(start, roll + "\"definition\": \"test:missing\"}", roll + "\"definition\": \"test:abstract\"}",
                roll + "\"tag\": \"test:empty\"}");
        assertSame(held, start.player.m_21205_(), "an unrollable pick keeps the slot's stack");
        // An empty list, a negative weight and a malformed id must each fail parsing; only the
        // first output line of each run is checked for JsonSyntaxException.
        for (String bad : List.of("\"definitions\": []}", "\"definitions\": [{\"definition\": \"test:rifle\","
                + " \"weight\": -1}]}", "\"definition\": \"Not An Id\"}")) {
            assertTrue(Pack.run(start, roll + bad).get(0).contains("JsonSyntaxException"), bad);
        }
        // Rejected functions also leave the hand untouched.
        assertSame(held, start.player.m_21205_());
    }

    @Test
    void rerollingOneColumnStaysOnTheGunsTable() throws Throwable {
        InGame.run(RolledGunTest.class, "rerollColumn");
    }

    static void rerollColumn() {
        ServerStart start = start();
        // Twin has tables a and b, with columns a1, a2 and b1, b2.
        Pack.run(start, "loot {\"function\": \"pointblankevents:roll_gun\", \"definition\": \"test:twin\"}");
        GunIdentity rolled = GunIdentity.read(start.player.m_21205_());
        for (int i = 0; i < 8; i++) {
            // Rerolls the first rolled column by its id, eight times, with 100 ticks before each.
            Pack.run(start, "tick 100", "vevents gun reroll " + rolled.columns().get(0).id());
            GunIdentity rerolled = GunIdentity.read(start.player.m_21205_());
            // The table stays the one rolled first and the column count stays at 2.
            assertEquals(rolled.table(), rerolled.table());
            assertEquals(2, rerolled.columns().size(), rerolled.columns().toString());
        }
    }

    @Test
    void theHeldGunsRolledAttributeReachesTheHit() throws Throwable {
        InGame.run(RolledGunTest.class, "rolledAttributeHit");
    }

    static void rolledAttributeHit() {
        ServerStart start = start();
        // Slot 8 gets the flat gun, then 20 rounds, a dummy to shoot, a reload, an aim at the
        // dummy and one shot, in this order.
        Pack.run(start, "select 8", "loot {\"function\": \"pointblankevents:roll_gun\", \"definition\": \"test:flat\"}",
                "give pointblank:ammo9mm 20", "vevents dummy spawn", "reload", "look at 0.5 1.4 6.5", "fire");
        String stats = Pack.run(start, "vevents dummy stats").get(0);
        // One hit must deal 9: the glock's 5 plus the flat 4, rolled with min and max both 4.
        assertTrue(stats.contains(" 9 dmg / 1 hits"), "the glock's 5 plus the rolled 4: " + stats);
        Pack.run(start, "select 7");
        // After switching to slot 7 the player's flat bullet damage attribute reads 0.0, so the
        // bonus follows the held stack.
        assertEquals(0.0, start.player.m_21133_(PBEventAttributes.BULLET_DAMAGE_FLAT.get()), "not held, not applied");
    }

    @Test
    void creativeCatalogGunsAreIdentifiedAndCopiesGetTheirOwnIdentity() throws Throwable {
        InGame.run(RolledGunTest.class, "creative");
    }

    static void creative() {
        ServerStart start = start();
        // Catalog entry 0 goes into menu slots 37 and 38; one tick lets their inventory tick run.
        Pack.run(start, "creative 37 catalog 0", "creative 38 catalog 0", "tick 1");
        ItemStack first = Pack.slot(start, 37);
        // A catalog gun must come out identified, with a readable identity.
        assertFalse(UnidentifiedGunService.isUnidentified(first), first.toString());
        assertNotNull(GunIdentity.read(first));
        // Two copies of the same catalog entry must get different seeds.
        assertNotEquals(GunIdentity.read(first).seed(), GunIdentity.read(Pack.slot(start, 38)).seed());

        var id = GunItem.getItemStackId(first);
        assertNotNull(id, "the gun's inventory tick stamps an id");
        // Copies slot 37 into slot 39.
        Pack.run(start, "creative 39 copy 37");
        assertEquals(id, GunItem.getItemStackId(Pack.slot(start, 37)), "the source keeps its id");
        assertNotNull(GunItem.getItemStackId(Pack.slot(start, 39)));
        // The copy must carry its own id, not the source's.
        assertNotEquals(id, GunItem.getItemStackId(Pack.slot(start, 39)), "the copy is restamped");
    }
}
