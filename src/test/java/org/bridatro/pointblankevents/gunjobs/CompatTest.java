/*
 * Boots a game with Curios and Apothic Attributes requested and a passive trait adding 0.25
 * multiply_total to bullet damage. The trait goes on an ammo stack, which is then moved to a ring
 * curio slot. The test checks the attribute's class, the player's bullet damage while holding the
 * gun, and that the trait status lists the trait.
 */
package org.bridatro.pointblankevents.gunjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.shadowsoffire.attributeslib.impl.PercentBasedAttribute;

import net.minecraft.world.entity.ai.attributes.Attribute;
import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import standin.start.ServerStart;

/** With Curios and Apothic Attributes loaded, a curio hosts traits and the percent attributes are Apothic's. */
class CompatTest {
    @Test
    void curioHostsTraitsAndPercentAttributesAreApothics() throws Throwable {
        InGame.run(CompatTest.class, "compat");
    }

    static void compat() {
        // Set before Pack.boot so the extra mods are part of this boot.
        System.setProperty("fml.extraMods", "curios,attributeslib");
        ServerStart start = Pack.boot("combat_traits/host", "{\"rules\": [{\"id\": \"r\", \"trigger\": \"passive\","
                + " \"effects\": {\"attributes\": {\"pointblankevents:bullet_damage\": {\"amount\": 0.25,"
                + " \"operation\": \"multiply_total\"}}}}]}");
        Attribute damage = PBEventAttributes.BULLET_DAMAGE.get();
        assertTrue(damage instanceof PercentBasedAttribute, damage.getClass().getName());

        // "select 1" holds the ammo given second, so the trait is added to it and the curio
        // command equips it. "select 0" then holds the gun, and one tick lets the passive rule
        // apply.
        List<String> told = Pack.run(start, "give pointblank:m4a1", "give pointblank:ammo9mm", "select 1",
                "vevents trait add test:host", "curio ring", "select 0", "tick 1");
        assertTrue(told.contains("Equipped 1 ammo9mm in curio slot ring 0"), told.toString());
        // multiply_total on a value of 1 gives 1 × (1 + 0.25) = 1.25.
        assertEquals(1.25, start.player.m_21133_(damage), 1e-6, "the curio's passive rule applies to the held gun");
        assertTrue(Pack.run(start, "vevents trait status").toString().contains("test.host"));
    }
}
