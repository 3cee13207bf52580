/*
 * Exercises each /vevents command family on a dedicated server built once per JVM from a small
 * temporary datapack. Each @Test passes its body's name to InGame, which runs that body inside the
 * game loader, and every body calls start() first. Commands are typed through said or assertSaid,
 * and the checks cover both the reply and the state it changed: item NBT on the held gun, dummy
 * entities, or player attributes. The bodies share one player and level, and the class declares no
 * method order, so each body first resets what it depends on, for example by emptying the hand,
 * clearing dummies or turning every mechanic off.
 */
package org.bridatro.pointblankevents.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.bridatro.pointblankevents.InGame;
import org.bridatro.pointblankevents.dummy.DummyLook;
import org.bridatro.pointblankevents.dummy.TestDummy;
import org.bridatro.pointblankevents.dummy.TestDummyService;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.GunOverlayPreset;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.OrdnanceDebug;
import org.bridatro.pointblankevents.util.BulletTint;
import org.bridatro.pointblankevents.util.GunIdentity;
import org.bridatro.pointblankevents.util.GunOverlay;
import org.bridatro.pointblankevents.util.GunTexture;
import org.bridatro.pointblankevents.util.StackTraits;
import standin.start.ServerStart;

/** The /vevents command families typed at the server start's console as its player, on a small datapack. */
class VEventsCommandTest {
    /**
     * The kill trait that the bodies stamp onto and remove from the held gun.
     */
    private static final ResourceLocation STEADY = new ResourceLocation("test", "steady");
    /**
     * Created by the first start() call and shared by every body in this JVM.
     */
    private static ServerStart start;
    /**
     * The combat_traits folder, kept so traitBody can add a file after boot and reload it.
     */
    private static Path traits;

    @Test
    void trait() throws Throwable {
        InGame.run(VEventsCommandTest.class, "traitBody");
    }

    @Test
    void traitErrors() throws Throwable {
        InGame.run(VEventsCommandTest.class, "traitErrorsBody");
    }

    @Test
    void gun() throws Throwable {
        InGame.run(VEventsCommandTest.class, "gunBody");
    }

    @Test
    void gunErrors() throws Throwable {
        InGame.run(VEventsCommandTest.class, "gunErrorsBody");
    }

    @Test
    void dummy() throws Throwable {
        InGame.run(VEventsCommandTest.class, "dummyBody");
    }

    @Test
    void dummyErrors() throws Throwable {
        InGame.run(VEventsCommandTest.class, "dummyErrorsBody");
    }

    @Test
    void mechanicAndOrdnance() throws Throwable {
        InGame.run(VEventsCommandTest.class, "mechanicBody");
    }

    @Test
    void mechanicCapsAndBounds() throws Throwable {
        InGame.run(VEventsCommandTest.class, "mechanicErrorsBody");
    }

    @Test
    void cosmeticsAndResetAttributes() throws Throwable {
        InGame.run(VEventsCommandTest.class, "cosmeticsBody");
    }

    @Test
    void cosmeticsErrors() throws Throwable {
        InGame.run(VEventsCommandTest.class, "cosmeticsErrorsBody");
    }

    /** Boots once per JVM: two grip traits sharing an exclusive group, a binding, a perk pool and a definition. */
    private static ServerStart start() throws IOException {
        // The pack is written only on the first call. Steady and firm both claim the exclusive
        // group "grip", so one gun cannot carry both; momentum stacks to 5; the binding gives
        // momentum to every ak47; and marksman stamps momentum and rolls one grip from the
        // two-entry pool.
        if (start == null) {
            Path pack = Files.createTempDirectory("pack");
            Path data = pack.resolve("data/test/pointblankevents");
            traits = Files.createDirectories(data.resolve("combat_traits"));
            Files.writeString(traits.resolve("steady.json"), "{\"display\": {\"name\": \"Steady Hands\"}, "
                    + "\"meld\": {\"exclusive\": [\"grip\"]}, \"rules\": [{\"id\": \"steady\", \"trigger\": \"kill\", "
                    + "\"effects\": {\"restoreAmmo\": 1}}]}");
            Files.writeString(traits.resolve("firm.json"), "{\"display\": {\"name\": \"Firm Grip\"}, "
                    + "\"meld\": {\"exclusive\": [\"grip\"]}, \"rules\": [{\"id\": \"firm\", \"trigger\": \"hit\", "
                    + "\"effects\": {\"damageMultiplier\": 1.1}}]}");
            Files.writeString(traits.resolve("momentum.json"), "{\"display\": {\"name\": \"Momentum\"}, \"rules\": "
                    + "[{\"id\": \"build\", \"trigger\": \"hit\", \"effects\": {\"maxStacks\": 5, \"durationTicks\": 100, "
                    + "\"damageMultiplier\": 1.02}}]}");
            Files.writeString(Files.createDirectories(data.resolve("combat_bindings")).resolve("ak.json"),
                    "{\"targets\": {\"items\": [\"pointblank:ak47\"]}, \"traits\": [\"test:momentum\"]}");
            Files.writeString(Files.createDirectories(data.resolve("perk_pools")).resolve("grips.json"),
                    "{\"entries\": [\"test:steady\", \"test:firm\"]}");
            Files.writeString(Files.createDirectories(data.resolve("gun_definitions")).resolve("marksman.json"),
                    "{\"base\": \"pointblank:ak47\", \"display\": {\"name\": \"Marksman\", \"rarity\": \"rare\"}, "
                    + "\"traits\": [\"test:momentum\"], \"rollTables\": [{\"id\": \"main\", \"columns\": "
                    + "[{\"id\": \"grip\", \"pool\": \"test:grips\"}]}]}");
            // The server is booted with the dedicated-server dist and the pack root.
            start = new ServerStart(Dist.DEDICATED_SERVER, pack);
        }
        return start;
    }

    /**
     * Reply lines are joined with newlines, so an expected text can span lines, as the describe
     * and exclusive-group checks do.
     */
    private static String said(String line) {
        return String.join("\n", start.run(line));
    }

    /**
     * Substring check; a failure names the command and its full reply.
     */
    private static void assertSaid(String expected, String line) {
        String told = said(line);
        assertTrue(told.contains(expected), line + " answered: " + told);
    }

    /**
     * Sets the main-hand stack directly, without a command.
     */
    private static void hold(ItemStack stack) {
        start.player.m_21008_(InteractionHand.MAIN_HAND, stack);
    }

    /** Empties the hand and gets a Marksman through the mod's own give command, which fills the first free slot. */
    private static ItemStack giveGun() {
        hold(ItemStack.f_41583_);
        said("vevents gun give test:marksman");
        // The gun comes back as the stack in the main hand after the give.
        return start.player.m_21205_();
    }

    /**
     * Reads the player's value of one attribute, which the mechanic commands raise and lower
     * through grants.
     */
    private static double attribute(RegistryObject<Attribute> attribute) {
        return start.player.m_21051_(attribute.get()).m_22135_();
    }

    static void traitBody() throws Exception {
        start();
        assertSaid("Steady Hands — test:steady, 1 rule(s)", "vevents trait catalog");
        assertSaid("On Kill — Restore 1 ammo", "vevents trait describe test:steady");
        assertSaid("target_health", "vevents trait values");
        ItemStack gun = giveGun();
        // The Marksman carries momentum through its definition and the ak47 binding, at zero of
        // five stacks before any hit.
        assertSaid("Momentum / build: 0/5 stacks", "vevents trait status");
        // The two stamped traits are momentum and the rolled grip; after the clear, momentum still
        // shows below through the binding.
        assertSaid("Cleared 2 stamped trait(s).", "vevents trait clear");
        assertEquals(List.of(), StackTraits.read(gun));
        assertSaid("Added Steady Hands to Marksman (1 rule(s)).", "vevents trait add test:steady");
        assertEquals(List.of(STEADY), StackTraits.read(gun));
        // The list tags each trait with where it comes from: stamped for the one just added,
        // item/binding for momentum.
        assertSaid("Steady Hands — test:steady, 1 rule(s), stamped", "vevents trait list");
        assertSaid("Momentum — test:momentum, 1 rule(s), item/binding", "vevents trait list");
        // The get command's reply carries the stack's PBETraits NBT with only steady.
        assertSaid("{PBETraits:[\"test:steady\"]}", "vevents trait get");
        assertSaid("Removed Steady Hands from Marksman", "vevents trait remove test:steady");
        assertEquals(List.of(), StackTraits.read(gun));
        // A trait file written after boot; the reload command below adds it to the loaded traits.
        Files.writeString(traits.resolve("late.json"), "{\"rules\": [{\"id\": \"late\", \"trigger\": \"hit\", "
                + "\"effects\": {\"damageMultiplier\": 1.5}}]}");
        assertSaid("Reloaded ", "vevents trait reload");
        assertTrue(PBEventCombatTraits.contains(new ResourceLocation("test", "late")));
    }

    static void traitErrorsBody() throws Exception {
        start();
        hold(ItemStack.f_41583_);
        // With the hand empty, the add is refused before the trait id is looked up.
        assertSaid("Hold an item in your main hand.", "vevents trait add test:steady");
        ItemStack gun = giveGun();
        said("vevents trait clear");
        // Stamping steady first makes firm collide with it on the grip group.
        said("vevents trait add test:steady");
        assertSaid("'test:firm' cannot join Marksman:\n  test:firm and test:steady both claim the exclusive group 'grip'",
                "vevents trait add test:firm");
        assertSaid("No loaded combat trait 'test:nope'.", "vevents trait add test:nope");
        // Momentum already reaches the gun through the binding, so stamping it again is refused.
        assertSaid("already carries 'test:momentum' from its own registration or a datapack binding",
                "vevents trait add test:momentum");
        // An argument with spaces and capitals is rejected as not a trait id.
        assertSaid("'Not An Id' is not a trait ID.", "vevents trait add Not An Id");
        assertSaid("does not carry 'test:firm'", "vevents trait remove test:firm");
        // None of the refused adds or removes changed the stack; steady is still its only stamped
        // trait.
        assertEquals(List.of(STEADY), StackTraits.read(gun));
        // Describe answers an unknown id with a short message rather than an error.
        assertSaid("Unknown combat trait.", "vevents trait describe test:nope");
    }

    static void gunBody() throws Exception {
        start();
        // A list line shows the name, id, base item, rarity display name and the number of roll
        // tables.
        assertSaid("Marksman — test:marksman on pointblank:ak47 Rare (1 table(s))", "vevents gun list");
        assertSaid("No problems found across", "vevents gun validate");
        assertSaid("Rare — rare (1 definition(s))", "vevents gun rarities");
        // Describe lists the grip column as one pick from two entries, each with weight 1.
        assertSaid("grip — pick 1 of 2\n      Steady Hands w1\n      Firm Grip w1", "vevents gun describe test:marksman");
        hold(ItemStack.f_41583_);
        // The hand is emptied first, so the rolled gun ends up as the held stack read below.
        assertSaid("Rolled Marksman (seed ", "vevents gun give test:marksman");
        ItemStack gun = start.player.m_21205_();
        GunIdentity given = GunIdentity.read(gun);
        // The identity records which definition rolled the gun.
        assertEquals(new ResourceLocation("test", "marksman"), given.definition());
        assertSaid("Momentum, " + (given.column("grip").traits().contains(STEADY) ? "Steady Hands" : "Firm Grip"),
                "vevents gun give test:marksman");
        // The copied NBT starts with the identity's definition id.
        assertSaid("Gun NBT copied to clipboard: {PBEGun:{def:\"test:marksman\"", "vevents gun get");
        // A roll with the explicit seed 42 lands somewhere in the inventory, so the check scans
        // every stack in f_35974_ for that seed.
        said("vevents gun roll test:marksman 42");
        assertTrue(start.player.m_150109_().f_35974_.stream().anyMatch(stack -> GunIdentity.read(stack) != null
                && GunIdentity.read(stack).seed() == 42L), "a gun rolled with seed 42");
        // Locking is stored on the held gun's identity column.
        assertSaid("Locked column 'grip'.", "vevents gun lock grip");
        assertTrue(GunIdentity.read(gun).column("grip").locked());
        start.tick(1);
        // Rerolling with grip locked keeps the column's traits equal to the first roll's.
        assertSaid("kept locked: grip", "vevents gun reroll");
        assertEquals(given.column("grip").traits(), GunIdentity.read(gun).column("grip").traits());
        assertSaid("Unlocked column 'grip'.", "vevents gun unlock grip");
        assertFalse(GunIdentity.read(gun).column("grip").locked());
        // After unlocking, rerolling the named column gives the identity a seed different from the
        // first roll's.
        assertSaid("Rerolled column 'grip'", "vevents gun reroll grip");
        assertTrue(GunIdentity.read(gun).seed() != given.seed());
    }

    static void gunErrorsBody() throws Exception {
        start();
        // An unknown definition is refused before anything is given, with a hint to the list
        // command.
        assertSaid("No loaded gun definition 'test:nope'. Run /vevents gun list to see them.",
                "vevents gun give test:nope");
        hold(ItemStack.f_41583_);
        assertSaid("Hold a Point Blank gun in your main hand.", "vevents gun reroll");
        // A plain ak47 from the item registry is a Point Blank gun without a PBE identity, so
        // reroll and get both refuse it.
        hold(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("pointblank", "ak47"))));
        assertSaid("The held gun was not produced by a gun definition, so there is nothing to reroll.",
                "vevents gun reroll");
        assertSaid("The held gun has no PBE gun identity.", "vevents gun get");
        ItemStack gun = giveGun();
        // Marksman has only a grip column, so any other column name is refused.
        assertSaid("The held gun has no column 'barrel'.", "vevents gun lock barrel");
        said("vevents gun lock grip");
        assertSaid("Column 'grip' is already locked.", "vevents gun lock grip");
        // The refused second lock left the column locked.
        assertTrue(GunIdentity.read(gun).column("grip").locked());
    }

    static void dummyBody() throws Exception {
        start();
        // Dummies left by another body are cleared, so the counts below start from zero.
        said("vevents dummy clear");
        assertSaid("Spawned 2 dummies side by side", "vevents dummy spawn 2 husk");
        List<TestDummy> dummies = TestDummyService.dummies(start.level);
        assertEquals(2, dummies.size());
        // The spawn argument sets every dummy's look, checked here on the first one.
        assertEquals(DummyLook.HUSK, dummies.get(0).look());
        // The health setting of 40 is checked on the first dummy.
        said("vevents dummy set health 40");
        TestDummy dummy = dummies.get(0);
        assertEquals(40.0F, dummy.m_21233_());
        // One 7-point hit from the player has to land, be counted in the total, and lower health
        // to 40 minus that total.
        assertTrue(dummy.m_6469_(start.player.m_269291_().m_269075_(start.player), 7.0F));
        assertTrue(dummy.totalDamage() > 0.0);
        assertEquals(40.0 - dummy.totalDamage(), dummy.m_21223_(), 1.0E-4, "the damage taken is recorded");
        // Stats count the one hit and no headshots or deaths.
        assertSaid("damage over 1 hits, 0 headshots (0.0%), 0 deaths", "vevents dummy stats");
        // Reset sets the recorded damage back to zero and health back to 40.
        said("vevents dummy reset");
        assertEquals(0.0, dummy.totalDamage());
        assertEquals(40.0F, dummy.m_21223_());
        // Turning respawn off is stored as a negative respawn delay.
        said("vevents dummy set respawn off");
        assertTrue(dummy.respawnDelayTicks() < 0);
        said("vevents dummy set look skeleton");
        assertEquals(DummyLook.SKELETON, dummy.look());
        // A 50-point hit, more than the 40 health, is expected to kill the dummy, and stats then
        // count 1 death.
        dummy.m_6469_(start.player.m_269291_().m_269075_(start.player), 50.0F);
        assertTrue(dummy.m_21224_());
        assertSaid("1 death", "vevents dummy stats");
        // Clearing removes both dummies, and the dummy held in this body reports itself removed.
        assertSaid("Cleared 2 dummies.", "vevents dummy clear");
        assertTrue(dummy.m_213877_());
        assertEquals(List.of(), TestDummyService.dummies(start.level));
    }

    static void dummyErrorsBody() throws Exception {
        start();
        said("vevents dummy clear");
        assertSaid("No dummies in this level.", "vevents dummy stats");
        // An unknown look is refused with the accepted names, and nothing is spawned.
        assertSaid("No look called 'ghost'. Try one of: zombie, husk, drowned, skeleton, stray, wither_skeleton, "
                + "player, random", "vevents dummy spawn 1 ghost");
        assertSaid("No look called 'ghost'.", "vevents dummy set look ghost");
        assertEquals(List.of(), TestDummyService.dummies(start.level));
    }

    static void mechanicBody() throws Exception {
        start();
        hold(ItemStack.f_41583_);
        // Every mechanic is turned off first, so grants from another body cannot change the values
        // below.
        said("vevents mechanic all off");
        // Ricochet on with no arguments defaults to chance 100% and 4 bounces, read back as
        // attribute values 1.0 and 4.0.
        assertSaid("Ricochet on for 1 player(s): chance 100%, 4 bounce(s).", "vevents mechanic ricochet on");
        assertEquals(1.0, attribute(PBEventAttributes.RICOCHET_CHANCE));
        assertEquals(4.0, attribute(PBEventAttributes.RICOCHET_BOUNCES));
        // Chain takes its target count first, then its range.
        said("vevents mechanic chain on 2 8");
        assertEquals(2.0, attribute(PBEventAttributes.CHAIN_TARGETS));
        assertEquals(8.0, attribute(PBEventAttributes.CHAIN_RANGE));
        // Piercing takes a count; wallbang takes no argument and grants chance 1.0.
        said("vevents mechanic piercing on 3");
        said("vevents mechanic wallbang on");
        assertEquals(1.0, attribute(PBEventAttributes.WALLBANG_CHANCE));
        String status = said("vevents mechanic status");
        // Status prints one aligned line per mechanic with its current settings.
        assertTrue(status.contains("ricochet  ON  chance 100%, 4 bounce(s)") && status.contains("piercing  ON  chance 100%, 3")
                && status.contains("chain     ON  2 hop(s)") && status.contains("wallbang  ON"), status);
        // Ricochet off removes its two grants, chance and bounces, and chance drops back to 0.
        assertSaid("Ricochet off for 1 player(s); 2 grant(s) removed.", "vevents mechanic ricochet off");
        assertEquals(0.0, attribute(PBEventAttributes.RICOCHET_CHANCE));
        said("vevents mechanic all on");
        assertEquals(1.0, attribute(PBEventAttributes.PIERCING_CHANCE));
        // After all on, all off removes seven grants across the four mechanics and sets chain
        // targets back to 0.
        assertSaid("Every shot mechanic off for 1 player(s); 7 grant(s) removed.", "vevents mechanic all off");
        assertEquals(0.0, attribute(PBEventAttributes.CHAIN_TARGETS));

        // Ordnance logging is a flag that the command turns on and off and that the bare log
        // command reports.
        said("vevents ordnance log on");
        assertTrue(OrdnanceDebug.logging());
        assertSaid("Ordnance logging is on.", "vevents ordnance log");
        said("vevents ordnance log off");
        assertFalse(OrdnanceDebug.logging());
    }

    static void mechanicErrorsBody() throws Exception {
        start();
        hold(ItemStack.f_41583_);
        // A request for 10 bounces stores 10 on the attribute, but the reply warns that the shot
        // path caps it at 6.
        assertSaid("The shot path will use 6 bounce(s): [ricochet] maxBounces / [physicalProjectileRicochet] "
                + "maxBounces caps it there.", "vevents mechanic ricochet on 10");
        assertEquals(10.0, attribute(PBEventAttributes.RICOCHET_BOUNCES));
        // Status shows the effective 6 with the cap beside it.
        assertSaid("chance 100%, 6 bounce(s) (cap 6)", "vevents mechanic status");
        // A bounce count of 101 is not applied: the attribute keeps 10.
        said("vevents mechanic ricochet on 101");
        assertEquals(10.0, attribute(PBEventAttributes.RICOCHET_BOUNCES));
        said("vevents mechanic all off");
        // Turning off a mechanic that is already off answers with zero grants removed and does not
        // fail.
        assertSaid("Piercing off for 1 player(s); 0 grant(s) removed.", "vevents mechanic piercing off");
        // Status then lists each ricochet attribute as 0.
        assertSaid("      - ricochet_chance is 0\n      - ricochet_bounces is 0", "vevents mechanic status");
    }

    static void cosmeticsBody() throws Exception {
        start();
        ItemStack gun = giveGun();
        // Colours are accepted with or without 0x, and the speed of 2 is printed with two
        // decimals.
        assertSaid("Applied 'shimmer' overlay to Marksman (0xFF0000 -> 0x00FF00, speed 2.00",
                "vevents overlay set shimmer FF0000 0x00FF00 2");
        GunOverlay overlay = GunOverlay.read(gun);
        assertEquals("shimmer", overlay.effect().id());
        // colorA is stored as an int, so 0xFF0000 appears as 16711680 in the copied NBT below.
        assertEquals(0xFF0000, overlay.colorA());
        assertSaid("Overlay NBT copied to clipboard: {PBEOverlay:{effect:\"shimmer\",colorA:16711680", "vevents overlay get");
        assertSaid("Applied preset 'chrome'", "vevents overlay preset chrome");
        // The chrome preset sets the overlay's effect to the effect that GunOverlayPreset gives
        // it.
        assertEquals(GunOverlayPreset.byId("chrome").effect(), GunOverlay.read(gun).effect());
        said("vevents overlay clear");
        assertNull(GunOverlay.read(gun));

        said("vevents texture ak47");
        // The texture argument ak47 becomes the pointblank item texture path.
        assertEquals(new ResourceLocation("pointblank", "textures/item/ak47.png"), GunTexture.read(gun));
        assertSaid("{PBETexture:\"pointblank:textures/item/ak47.png\"}", "vevents texture get");
        said("vevents texture clear");
        assertNull(GunTexture.read(gun));

        // An intensity of 0.5 and two named parts, printed back in the reply.
        assertSaid("Tinted Marksman shots 0xFF0000 (intensity 0.50, parts tracer,muzzle).",
                "vevents bullet 0xFF0000 0.5 tracer,muzzle");
        BulletTint tint = BulletTint.read(gun);
        assertEquals(0xFF0000, tint.color());
        // The two parts tracer and muzzle are stored as the parts value 3.
        assertEquals(3, tint.parts());
        assertSaid("{PBEBullet:{color:16711680,intensity:0.5f,parts:3", "vevents bullet get");
        said("vevents bullet clear");
        assertNull(BulletTint.read(gun));

        // Every mechanic is granted, so the reset below has attributes to clear.
        said("vevents mechanic all on");
        assertSaid("Reset PointBlankEvents attributes for 1 player(s).", "vevents reset attributes");
        assertEquals(0.0, attribute(PBEventAttributes.RICOCHET_CHANCE));
        assertEquals(0.0, attribute(PBEventAttributes.CHAIN_TARGETS));
    }

    static void cosmeticsErrorsBody() throws Exception {
        start();
        hold(ItemStack.f_41583_);
        // With the hand empty, each cosmetic family answers with the same held-gun message.
        assertSaid("Hold a Point Blank gun in your main hand.", "vevents overlay set shimmer");
        assertSaid("Hold a Point Blank gun in your main hand.", "vevents texture ak47");
        assertSaid("Hold a Point Blank gun in your main hand.", "vevents bullet FF0000");
        ItemStack gun = giveGun();
        // A fresh Marksman carries no overlay, so get refuses.
        assertSaid("The held gun has no PBE overlay.", "vevents overlay get");
        // An unknown effect is refused with a list of the known ones.
        assertSaid("Unknown effect 'sparkle'. Try one of: ", "vevents overlay set sparkle");
        assertSaid("Unknown preset 'sparkle'.", "vevents overlay preset sparkle");
        // An unparsable colour is refused both in the overlay's colour slots and in the bullet
        // tint.
        assertSaid("'zz' is not a colour.", "vevents overlay set shimmer zz FF0000");
        assertSaid("'zz' is not a colour.", "vevents bullet zz");
        // One unknown name, wings, makes the whole part list invalid.
        assertSaid("'tracer,wings' is not a part list.", "vevents bullet FF0000 1 tracer,wings");
        assertSaid("The held gun has no PBE texture override.", "vevents texture get");
        assertSaid("The held gun has no PBE bullet tint.", "vevents bullet get");
        // None of the refused commands wrote an overlay or a tint onto the gun.
        assertNull(GunOverlay.read(gun));
        assertNull(BulletTint.read(gun));
    }
}
