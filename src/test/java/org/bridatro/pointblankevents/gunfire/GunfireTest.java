/*
 * Runs two in-game scenarios, each started by name through InGame.run, against one
 * dedicated-server ServerStart that is built on first use with a temporary data pack holding one
 * combat trait. The scenarios drive the player by typing console lines through run. They watch
 * events through listeners that record adds at LOWEST priority, and they read entities and ammo
 * straight from the server's level and player. Both tests share that one game, so anything one
 * scenario leaves in the world or inventory, the other sees.
 */
package org.bridatro.pointblankevents.gunfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.dummy.TestDummy;
import org.bridatro.pointblankevents.effects.GunBoundEffect;
import org.bridatro.pointblankevents.events.GunAimEvent;
import org.bridatro.pointblankevents.events.GunDrawEvent;
import org.bridatro.pointblankevents.events.GunFireEvent;
import org.bridatro.pointblankevents.events.GunShotResolvedEvent;
import standin.start.ServerStart;

/** The player's fire requests, typed at the server console, run through the mod's mixins, events and rules. */
class GunfireTest {
    @Test
    void hitscanShotsApplyRegionRulesAndKillRules() throws Throwable {
        // The scenario is named by a string, so renaming hitscanRules means changing this literal
        // too.
        InGame.run(GunfireTest.class, "hitscanRules");
    }

    @Test
    void fireRequestsThatMustNotFireFireNothing() throws Throwable {
        InGame.run(GunfireTest.class, "guards");
    }

    /**
     * Null until the first start() call, then shared by every later call in both scenarios.
     */
    private static ServerStart start;

    /** One game for the class: a trait doubling headshot damage and paying two rounds and regeneration per kill. */
    static ServerStart start() throws Exception {
        if (start == null) {
            Path pack = Files.createTempDirectory("pack");
            // This folder and file stem are what the command "vevents trait add demo:head_hunter"
            // refers to: namespace demo, name head_hunter.
            Path traits = Files.createDirectories(pack.resolve("data/demo/pointblankevents/combat_traits"));
            // hitscanRules expects 90 health after one headshot and two restored rounds after the
            // kill, so changing these numbers means changing those asserts too.
            Files.writeString(traits.resolve("head_hunter.json"), "{\"rules\": ["
                    + "{\"id\": \"head\", \"trigger\": \"headshot\", \"effects\": {\"damageMultiplier\": 2}},"
                    + "{\"id\": \"kill\", \"trigger\": \"kill\", \"effects\": {\"restoreAmmo\": 2,"
                    + " \"mobEffects\": {\"minecraft:regeneration\": 40}}}]}");
            start = new ServerStart(Dist.DEDICATED_SERVER, pack);
        }
        return start;
    }

    /**
     * Sends the lines in order and joins the replies of each one; with no lines it returns an
     * empty list.
     */
    static List<String> run(String... lines) throws Exception {
        List<String> told = new ArrayList<>();
        for (String line : lines) {
            told.addAll(start().run(line));
        }
        return told;
    }

    /**
     * The listener is never removed and does not receive cancelled events, so the list keeps only
     * uncancelled events, and it keeps filling for as long as the game runs.
     */
    static <T extends Event> List<T> record(Class<T> type) {
        List<T> seen = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, type, seen::add);
        return seen;
    }

    static <T extends Entity> T only(Class<T> type) throws Exception {
        // Exactly one match must pass the filter, and the list is printed on failure, so a
        // leftover entity fails here instead of being picked silently.
        List<T> found = start().level.m_143280_(EntityTypeTest.m_156916_(type), e -> !e.m_213877_());
        assertEquals(1, found.size(), found.toString());
        return found.get(0);
    }

    static int ammo() throws Exception {
        ItemStack gun = start().player.m_21205_();
        return GunItem.getAmmo(gun, GunItem.getFireModeInstance(gun));
    }

    static void hitscanRules() throws Exception {
        List<GunShotResolvedEvent> resolved = record(GunShotResolvedEvent.class);
        // The 30 rounds are enough for one glock17 reload, after which the magazine holds 17.
        run("give pointblank:ammo9mm 30", "look 0 0");
        hold("pointblank:glock17");
        run("vevents trait add demo:head_hunter", "vevents dummy spawn", "reload");
        assertEquals(17, ammo());
        TestDummy dummy = only(TestDummy.class);
        double x = dummy.m_20185_();
        double z = dummy.m_20189_();
        double feet = dummy.m_20186_();

        // Aiming 1.55 above the feet hits the head: 5 base damage doubled by the trait is 10, so
        // health goes from 100 to 90.
        run("look at " + x + " " + (feet + 1.55) + " " + z, "fire");
        assertEquals(90.0F, dummy.m_21223_(), 1.0E-3F, "a 5-damage headshot doubled by the trait");
        // The 20-tick wait lets the next shot through the rate check, and the leg damage is
        // measured from the 90 left by the headshot.
        run("tick 20", "look at " + x + " " + (feet + 0.3) + " " + z, "fire");
        float legShot = 90.0F - dummy.m_21223_();
        assertTrue(legShot > 0.0F && legShot < 5.0F, "leg hits take less than the body's 5: " + legShot);
        // Two shots: 17 - 2 = 15.
        assertEquals(15, ammo());
        assertEquals(2, resolved.size());
        assertEquals(1, resolved.get(0).getHeadshotCount());
        assertEquals(0, resolved.get(1).getHeadshotCount());

        // The zombie stands where the dummy stood, so the same x and z still aim at it.
        run("vevents dummy clear", "summon minecraft:zombie " + x + " " + feet + " " + z);
        LivingEntity zombie = only(net.minecraft.world.entity.monster.Zombie.class);
        // At most five body shots, stopping early once m_6084_ turns false.
        for (int shot = 0; shot < 5 && zombie.m_6084_(); shot++) {
            run("tick 20", "look at " + x + " " + (feet + 1.0) + " " + z, "fire");
        }
        assertTrue(zombie.m_21224_(), "the zombie dies");
        GunShotResolvedEvent last = resolved.get(resolved.size() - 1);
        assertEquals(1, last.getKillCount());
        // The first two resolved events came from the dummy. If three shots kill the zombie, ammo
        // is 15 - 3 + 2 = 14.
        int shots = resolved.size() - 2;
        assertEquals(15 - shots + 2, ammo(), "the kill rule restores two rounds");
        assertTrue(start().player.m_21023_(MobEffects.f_19605_), "the kill rule grants regeneration");
    }

    /** Gives the item and holds it, wherever the inventory put it. */
    static void hold(String item) throws Exception {
        run("give " + item);
        // Slots are scanned from 8 down, so the highest matching slot wins. The id's path after
        // the colon, for example glock17, is compared with the item's toString. With no match,
        // nothing is selected and nothing is reported.
        List<ItemStack> hotbar = start().player.m_150109_().f_35974_.subList(0, 9);
        for (int slot = 8; slot >= 0; slot--) {
            if (!hotbar.get(slot).m_41619_() && hotbar.get(slot).m_41720_().toString().equals(item.substring(item.indexOf(':') + 1))) {
                run("select " + slot);
                return;
            }
        }
    }

    /** Empty magazine, a cancelled fire event and requests above the gun's rate fire nothing; aim posts on change; draw comes after the swap's effect removal. */
    static void guards() throws Exception {
        List<GunFireEvent.Post> fired = record(GunFireEvent.Post.class);
        List<GunAimEvent> aims = record(GunAimEvent.class);
        AtomicBoolean cancel = new AtomicBoolean();
        // The flag lets one step cancel GunFireEvent.Pre without adding a second listener.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, GunFireEvent.Pre.class,
                pre -> pre.setCanceled(cancel.get()));
        run("give pointblank:ammo338lapua 20", "look 0 0");
        hold("pointblank:ballista");
        // No reload has happened yet, so the magazine is empty.
        run("fire");
        assertEquals(0, fired.size(), "no rounds loaded");

        // The repeated "aim on" posts no second event, which leaves just true then false.
        run("reload", "aim on", "aim on", "aim off");
        assertEquals(List.of(true, false), aims.stream().map(GunAimEvent::isAiming).toList());
        assertEquals(10, ammo());

        cancel.set(true);
        run("fire");
        cancel.set(false);
        assertEquals(10, ammo(), "a cancelled pre-event keeps the round");
        assertEquals(0, fired.size());

        // The listener applies this effect for 200 on every draw.
        GunBoundEffect onDraw = new GunBoundEffect(MobEffectCategory.BENEFICIAL, 0) { };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, GunDrawEvent.class,
                draw -> draw.getPlayer().m_7292_(new MobEffectInstance(onDraw, 200, 0)));
        run("give pointblank:ammo12gauge 20");
        hold("pointblank:m590");
        // hold swaps from the ballista to the m590; the effect added on that draw must still be
        // there after the swap's removal of effects.
        assertTrue(start().player.m_21023_(onDraw), "a gun-bound effect granted on draw outlives the swap");
        run("reload");
        ItemStack gun = start().player.m_21205_();
        GunItem item = (GunItem) gun.m_41720_();
        int slot = start().player.m_150109_().f_35977_;
        // Six requests are sent back to back with no tick between them, so the rate check decides
        // which ones fire.
        for (int i = 0; i < 6; i++) {
            item.handleClientHitScanFireRequest(start().player, GunItem.getFireModeInstance(gun), null, slot, 100 + i,
                    false, i);
        }
        // Five shots leave 3, which means the m590 held 8 after the reload. fired counts only
        // these five, because every earlier fire was refused.
        assertEquals(3, ammo(), "back to back, the rate check lets the 1 + 4 tolerated shots through, not the sixth");
        assertEquals(5, fired.size());
    }
}
