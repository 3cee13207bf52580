/*
 * Drives the client start through console commands in a fixed order, with one lazily built client
 * and datapack shared by the five bodies. Each @Test hands its body to InGame, so the static
 * fields live in the game loader's copy of the class. The bodies share player state: rifles given
 * earlier stay in the inventory, and the charge pool keeps whatever earlier ability uses drained.
 * The last body restores slot 0 and undoes its ricochet setup.
 */
package org.bridatro.pointblankevents.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.client.ribbon.RibbonRenderHandler;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventResourcePools;
import org.bridatro.pointblankevents.service.GunCatalog;
import standin.start.ClientStart;

/** The client side through the client start: console lines as the player types them, output as drawn. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientStartTest {
    /**
     * Long enough that the inventory panel clips it to "Overdrive Sur…" and the sidebar to
     * "Overdrive S…".
     */
    private static final String NAME = "Overdrive Surge Protocol Engaged";
    /**
     * Trait JSON with a %s for its display name, so the input body can rewrite the file under
     * another name. Its one rule fires on ability_use and stacks to 3 for 200 ticks, which gives
     * the "1/3" badge after one ability key press.
     */
    private static final String SURGE = "{\"display\": {\"name\": \"%s\", \"color\": \"#FF5500\"}, \"rules\": [{\"id\":"
            + " \"s\", \"trigger\": \"ability_use\", \"effects\": {\"durationTicks\": 200, \"maxStacks\": 3,"
            + " \"attributes\": {\"pointblankevents:firerate_mult\": {\"amount\": 0.05,"
            + " \"operation\": \"multiply_total\"}}}}]}";
    /**
     * Root of the temporary datapack, kept so a later body can overwrite a file in it.
     */
    private static Path pack;
    /**
     * Built on the first call to client() and reused by every body in this JVM.
     */
    private static ClientStart client;

    /** One client per JVM: a pool, abilities draining it, a trait answering them, a gun carrying it, its ribbon. */
    private static ClientStart client() throws Exception {
        // The pack is written and the client constructed only on the first call; every later call
        // returns the same instance.
        if (client == null) {
            pack = Files.createTempDirectory("pack");
            Path dir = pack.resolve("data/test/pointblankevents");
            // A pool with a max of 100: blink costs 40 and brace costs 10, the numbers behind the
            // 60 in the hud body and the 40 and 50 drops in the input body.
            write(dir.resolve("resource_pools/charge.json"), "{\"max\": 100, \"display\": {\"name\": \"Charge\","
                    + " \"color\": \"#33CCFF\"}}");
            write(dir.resolve("abilities/blink.json"), "{\"slot\": 0, \"costs\": {\"test:charge\": 40}}");
            // Brace answers hold_reload only after 5 held ticks, which the input body probes with
            // a 2-tick tap and an 8-tick hold.
            write(dir.resolve("abilities/brace.json"), "{\"input\": \"hold_reload\", \"holdTicks\": 5, \"costs\":"
                    + " {\"test:charge\": 10}}");
            write(dir.resolve("combat_traits/surge.json"), String.format(SURGE, NAME));
            write(dir.resolve("gun_definitions/rifle.json"), "{\"base\": \"pointblank:m4a1\", \"display\": {\"name\":"
                    + " \"Test Rifle\", \"rarity\": \"legendary\"}, \"traits\": [\"test:surge\"]}");
            // A second definition on the same base that rolls bonus_bullets 2 at chance 0.25, the
            // source of the "25% chance for +2 Bonus Bullets" lines.
            write(dir.resolve("gun_definitions/spread.json"), "{\"base\": \"pointblank:m4a1\", \"attributes\":"
                    + " {\"bonus_bullets\": 2, \"bonus_bullet_chance\": 0.25}}");
            // Ribbons match the m4a1 item, which both definitions use as their base, so shots from
            // either gun leave a ribbon.
            write(dir.resolve("ribbons/tracer.json"), "{\"items\": [\"pointblank:m4a1\"]}");
            System.setProperty("client.window", "1920x1080"); // room for the inventory's trait sidebar
            System.setProperty("fml.extraMods", "attributeslib"); // the Apothic attribute tooltip events
            client = new ClientStart(pack);
        }
        return client;
    }

    /**
     * Parent folders are created first, so nested pack paths need no setup; an existing file is
     * overwritten, which the input body relies on.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Substring match over all lines, since drawn lines carry coordinates and other text around
     * the part checked.
     */
    private static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(line -> line.contains(part));
    }

    @Test
    @Order(1)
    void tooltipShowsStatsRarityTraitsAndAttachments() throws Throwable {
        InGame.run(ClientStartTest.class, "tooltips");
    }

    static void tooltips() throws Exception {
        ClientStart c = client();
        // The first give of the run fills slot 0, the selected slot, so the tooltip below
        // describes the rifle.
        c.run("vevents gun give test:rifle");
        List<String> lines = c.run("tooltip");
        // The first two lines are the definition's display name and its rarity, capitalised.
        assertEquals(List.of("Test Rifle", "Legendary"), lines.subList(0, 2), lines.toString());
        assertTrue(lines.contains("Magazine: 30") && lines.contains("◆ " + NAME), lines.toString());
        // Without key 340 held, the tooltip shows the perk-stats hint and no attachment list;
        // holding the key below reverses both.
        assertTrue(has(lines, "Shift: perk stats") && !has(lines, "Compatible attachments"), lines.toString());
        c.run("hold 340");
        List<String> shifted = c.run("tooltip");
        // Released right after, so no later command sees the key still down.
        c.run("release 340");
        assertTrue(has(shifted, "Compatible attachments (2):") && !has(shifted, "Shift: perk"), shifted.toString());
        c.run("vevents gun give test:spread"); // rolled with both generic bonus-bullet attributes, into slot 1
        c.run("select 1");
        List<String> bonus = c.run("tooltip");
        // Back to slot 0, so the remaining bodies start with the first rifle in hand.
        c.run("select 0");
        // Exactly two matches are required, so one extra generic attribute line breaks the
        // equality.
        assertEquals(List.of("25% chance for +2 Bonus Bullets", "25% chance for +2 Bonus Bullets"), bonus.stream()
                .filter(l -> l.contains("Bonus Bullet")).toList(), "the held gun's line from the player's attributes"
                + " and one combined attribute line, the generic attribute lines skipped: " + bonus);
    }

    @Test
    @Order(2)
    void hudDrawsTraitBadgePoolBarSidebarAndFittedEffectLabel() throws Throwable {
        InGame.run(ClientStartTest.class, "hud");
    }

    static void hud() throws Exception {
        ClientStart c = client();
        // Each body gives a rifle so it can also run alone; after the earlier bodies, this one
        // fills a free slot while slot 0 stays selected.
        c.run("vevents gun give test:rifle");
        // One blink use drains 40 of the 100 charge, leaving the 60 checked below, and fires the
        // trait's ability_use rule for its first of three stacks.
        c.run("key ability_1");
        List<String> hud = c.run("hud");
        assertTrue(has(hud, "text \"1/3\""), "trait badge with its stacks: " + hud);
        // Index 0 is the only pool the pack defines, charge.
        assertEquals(60.0, ResourcePoolDisplay.value(0), 1e-6);
        assertTrue(has(hud, "fill 457,280 to 485,282 colour #C833CCFF"), "pool bar at 60/100: " + hud);
        // The mouse sits at 580,200 over the effect panel, so the panel's tooltip is drawn along
        // with the inventory.
        List<String> inventory = c.run("inventory 580 200");
        String label = inventory.stream().filter(line -> line.contains("Overdrive")).findFirst().orElseThrow();
        // The panel label is clipped with an ellipsis, and the sidebar below clips the same name
        // shorter.
        assertTrue(label.startsWith("text \"Overdrive Sur…\""), "label clipped to the panel: " + inventory);
        assertTrue(has(inventory, "tooltip at 580,200: Combat Traits | ◆ " + NAME + "  1/3"), inventory.toString());
        assertTrue(has(inventory, "text \"Combat Traits (1)\"") && has(inventory, "text \"Overdrive S…\""),
                "sidebar: " + inventory);
        // At 0,0 the mouse is off the panel, so no tooltip line is drawn.
        assertFalse(has(c.run("inventory 0 0"), "tooltip at"), "no effect tooltip away from the panel");
    }

    @Test
    @Order(3)
    void frameDrawsGunOverlayTintedShotAndVisualStateFollowsCommands() throws Throwable {
        InGame.run(ClientStartTest.class, "visuals");
    }

    static void visuals() throws Exception {
        ClientStart c = client();
        c.run("vevents gun give test:rifle");
        // The preset is applied to the held rifle, and the frame then carries an energy overlay
        // batch with the preset's colour uniform.
        c.run("vevents overlay preset pack_a_punch");
        List<String> frame = c.run("frame");
        assertTrue(has(frame, "batch pointblankevents:gun_overlay/energy/")
                && has(frame, "PBEColorA=[0.0, 0.8980392, 1.0, 1.0]"), frame.toString());
        c.run("vevents overlay clear");
        assertFalse(has(c.run("frame"), "gun_overlay/"), "a cleared overlay is no longer drawn");
        // Thirty rounds and a reload give the gun ammunition to fire.
        c.run("give pointblank:ammo556 30");
        c.run("reload");
        // A red tint on the held gun; the three matching effect batches below are the muzzle
        // flash, the bullet and the confirmed hit.
        c.run("vevents bullet FF0000");
        c.run("fire");
        List<String> shot = c.run("frame");
        assertEquals(3, shot.stream().filter(line -> line.startsWith("batch pointblank:effect")
                && line.contains("#FFFF0000")).count(), "muzzle flash, bullet and confirmed hit tinted: " + shot);
        assertTrue(has(shot, "batch pointblankevents:ribbon/"), "the shot's ribbon: " + shot);
        // The vfx command answers with a report and sets the client flag; the reset command clears
        // it again.
        assertTrue(has(c.run("vevents vfx hide ribbons"), "ribbons: hidden"), "the client's VFX debug report");
        assertTrue(VfxDebug.ribbonsHidden());
        c.run("vevents vfx reset");
        assertFalse(VfxDebug.ribbonsHidden());
        // The guns creative tab draws one line per catalogued gun, so its length has to equal the
        // client catalogue's size and be non-zero.
        List<String> guns = c.run("tab pointblankevents:guns");
        assertEquals(GunCatalog.client().size(), guns.size(), guns.toString());
        assertFalse(guns.isEmpty());
    }

    @Test
    @Order(4)
    void keysSendPacketsAndCatalogPacketsFillClientCaches() throws Throwable {
        InGame.run(ClientStartTest.class, "input");
    }

    static void input() throws Exception {
        ClientStart c = client();
        c.run("vevents gun give test:rifle");
        // The clipboard line shows the held rifle's stamped trait list.
        assertTrue(has(c.run("vevents trait get"), "clipboard \"{PBETraits:[\"test:surge\"]}\""));
        // The pool catalogue reached the client with the datapack's display name.
        assertEquals("Charge", PBEventResourcePools.clientBars().get(0).name().getString());
        // The pool is measured against this value because the hud body already drained part of it.
        double before = ResourcePoolDisplay.value(0);
        c.run("key ability_1");
        assertEquals(40.0, before - ResourcePoolDisplay.value(0), 1e-6, "the key's packet drained the pool");
        c.run("give pointblank:ammo556 30");
        // A 2-tick reload press is shorter than brace's 5 hold ticks, so it reloads the gun
        // instead of spending 10 charge.
        c.run("key reload 2");
        assertEquals(before - 40.0, ResourcePoolDisplay.value(0), 1e-6, "a tap of reload is no hold");
        // Ammo is read from the server player's stack, which shows that the tap reached the
        // server.
        ItemStack gun = c.server.player.m_21205_();
        assertEquals(30, GunItem.getAmmo(gun, GunItem.getFireModeInstance(gun)), "the tap reloaded the gun on the server");
        // An 8-tick press passes the 5 hold ticks, so brace spends its 10 and the total drop since
        // before becomes 50.
        c.run("key reload 8");
        assertEquals(before - 50.0, ResourcePoolDisplay.value(0), 1e-6, "holding reload sends the hold input");
        ResourceLocation surge = new ResourceLocation("test:surge");
        assertEquals(NAME, PBEventCombatTraits.clientDisplay(surge).name().getString());
        // The rewritten file carries the name "Surge"; the client keeps showing the old name until
        // the reload command below re-syncs it.
        write(pack.resolve("data/test/pointblankevents/combat_traits/surge.json"), String.format(SURGE, "Surge"));
        c.run("vevents trait reload");
        assertEquals("Surge", PBEventCombatTraits.clientDisplay(surge).name().getString(), "reload re-syncs it");
    }

    @Test
    @Order(5)
    void ricochetOffAWallSendsItsTraceAndTheClientDrawsIt() throws Throwable {
        InGame.run(ClientStartTest.class, "ricochet");
    }

    static void ricochet() throws Exception {
        ClientStart c = client();
        // The loop stops at the first empty slot, where the give below puts the rifle, so that
        // slot can then be selected.
        int slot = 0; // a fresh gun (its client state idle), held
        while (!c.player.m_150109_().m_8020_(slot).m_41619_()) slot++;
        c.run("vevents gun give test:rifle");
        c.run("select " + slot);
        c.run("give pointblank:ammo556 30");
        c.run("reload");
        // Ricochet on, a stone block at 0 1 5 and the view aimed at its centre make the shot hit
        // the block and bounce.
        c.run("vevents mechanic ricochet on");
        c.run("setblock 0 1 5 minecraft:stone");
        c.run("look at 0.5 1.5 5");
        c.run("packets");
        // The live ribbon count is taken before firing, so the check compares a difference and not
        // a total.
        int ribbons = RibbonRenderHandler.liveCount();
        c.run("fire");
        assertTrue(has(c.run("packets"), "RicochetTraceS2CPacket"), "the server sent the bounce's trace");
        assertEquals(2, RibbonRenderHandler.liveCount() - ribbons, "the shot's ribbon and the trace's chain");
        List<String> frame = c.run("frame");
        // Two effect batches start at the same vertex: the fired bullet and the bullet after the
        // bounce.
        assertEquals(2, frame.stream().filter(line -> line.startsWith("batch pointblank:effect")
                && line.contains("vertices (-0.02,0.00,")).count(), "the bullet and the bounce's bullet: " + frame);
        // Ricochet, the block and the selected slot are put back to what the earlier bodies left.
        c.run("vevents mechanic ricochet off");
        c.run("setblock 0 1 5 minecraft:air");
        c.run("select 0");
    }
}
