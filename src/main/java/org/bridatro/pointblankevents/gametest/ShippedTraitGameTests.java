package org.bridatro.pointblankevents.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.events.GunAimEvent;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.events.GunKillEvent;
import org.bridatro.pointblankevents.events.GunReloadEvent;
import org.bridatro.pointblankevents.events.GunShotResolvedEvent;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatStateService;
import org.bridatro.pointblankevents.util.StackTraits;

/**
 * Verifies that every trait Point Blank Events ships loads, and that the tuned traits behave as
 * their descriptions promise.
 */
@SuppressWarnings("unused")
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class ShippedTraitGameTests {

    /**
     * Every test here shares this batch name.
     */
    private static final String BATCH = "pointblankevents_shipped_traits";
    /**
     * closeTo uses a strict less-than against this tolerance, and a NaN attribute reading never
     * passes it.
     */
    private static final double EPSILON = 1.0E-4D;
    /**
     * The scan only parses JSON, and Gson applies HTML escaping only when writing, so this setting
     * cannot change what is loaded.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final ResourceLocation FOCUS = trait("focus");
    private static final ResourceLocation MOMENTUM = trait("momentum");
    private static final ResourceLocation LAST_ROUND = trait("last_round");
    private static final ResourceLocation FRESH_MAGAZINE = trait("fresh_magazine");
    private static final ResourceLocation HEADHUNTER = trait("headhunter");

    // One test gun per trait, plus a catalogue gun for the stamping check.
    private static final ResourceLocation CATALOG_GUN = gun("ballista");
    private static final ResourceLocation FOCUS_GUN = gun("xm3");
    private static final ResourceLocation MOMENTUM_GUN = gun("uar10");
    private static final ResourceLocation LAST_ROUND_GUN = gun("citoricxs");
    private static final ResourceLocation FRESH_MAGAZINE_GUN = gun("hs12");
    private static final ResourceLocation HEADHUNTER_GUN = gun("gm6lynx");

    private ShippedTraitGameTests() {
    }

    /**
     * Scans the trait directory the way the datapack reloader does and checks that every file
     * produced a loaded trait whose references all resolve.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void everyShippedTraitFileLoadsWithResolvableReferences(@NotNull GameTestHelper helper) {
        Map<ResourceLocation, JsonElement> files = new HashMap<>();
        // The scan keys each file by its path relative to pointblankevents/combat_traits without
        // the extension, so a root file maps to the same id as its trait, such as focus, and
        // nested files keep an examples/ prefix.
        SimpleJsonResourceReloadListener.m_278771_(
                helper.m_177100_().m_7654_().m_177941_(),
                "pointblankevents/combat_traits",
                GSON,
                files);

        // The scan must reach both root files and the examples subtree.
        helper.m_246336_(files.containsKey(FOCUS) && files.containsKey(HEADHUNTER),
                "The trait scan did not reach the tuned traits at the directory root");
        helper.m_246336_(files.keySet().stream()
                        .anyMatch(id -> id.m_135815_().startsWith("examples/")),
                "The trait scan did not reach the shipped examples");
        // A floor on the number of scanned files, so the loop below cannot pass vacuously on a
        // near-empty scan.
        helper.m_246336_(files.size() >= 27,
                "Only " + files.size() + " trait file(s) were scanned; the shipped examples are incomplete");

        // Each scanned key is also looked up as a loaded trait id, which relies on the file path
        // and the trait id being the same.
        for (ResourceLocation id : files.keySet()) {
            helper.m_246336_(PBEventCombatTraits.contains(id),
                    "Trait file " + id + " did not produce a loaded trait; its rules probably failed to parse");
            helper.m_246336_(PBEventCombatTraits.ruleCount(id) > 0,
                    "Trait " + id + " loaded with no rules");

            PBEventCombatTraits.TraitDisplay display = PBEventCombatTraits.display(id);
            helper.m_246336_(display != null, "Trait " + id + " has no presentation entry");
            if (display != null) {
                // Every trait must resolve to a non-blank display name.
                helper.m_246336_(!display.name().getString().isBlank(),
                        "Trait " + id + " resolved to a blank display name");
            }

            // Every attribute, mob effect and sound a rule names must resolve.
            for (PBEventCombatRules.Rule rule : PBEventCombatTraits.rules(id)) {
                String where = id + " rule '" + rule.id() + "'";
                for (PBEventCombatRules.AttributeEffect effect : rule.effect().attributes()) {
                    helper.m_246336_(effect.attribute() != null,
                            where + " references unknown attribute " + effect.attributeId());
                }
                for (PBEventCombatRules.MobEffectGrant grant : rule.effect().mobEffects()) {
                    helper.m_246336_(grant.effect() != null,
                            where + " references an unknown mob effect");
                }
                for (PBEventCombatRules.SoundCue cue : rule.effect().sounds().values()) {
                    helper.m_246336_(cue.sound() != null,
                            where + " references an unknown sound");
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * Pins the exact rule count per shipped trait: dropping one rule from a trait must not quietly
     * pass, even though the broken remainder still loads.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void shippedTraitsLoadWithTheirDocumentedRuleCounts(@NotNull GameTestHelper helper) {
        // Map.of throws on a duplicate key, so two traits cannot share one expected count. The
        // iteration order is unspecified, but every entry is checked independently.
        Map<ResourceLocation, Integer> expected = Map.of(
                FOCUS, 1,
                MOMENTUM, 1,
                LAST_ROUND, 2,
                FRESH_MAGAZINE, 1,
                HEADHUNTER, 2);

        for (Map.Entry<ResourceLocation, Integer> entry : expected.entrySet()) {
            ResourceLocation id = entry.getKey();
            helper.m_246336_(PBEventCombatTraits.contains(id), "Shipped trait " + id + " is not loaded");
            helper.m_246336_(PBEventCombatTraits.ruleCount(id) == entry.getValue(),
                    "Shipped trait " + id + " loaded " + PBEventCombatTraits.ruleCount(id) + " rule(s) instead of " + entry.getValue());

            PBEventCombatTraits.TraitDisplay display = PBEventCombatTraits.display(id);
            helper.m_246336_(display != null && !display.details().isEmpty(),
                    "Shipped trait " + id + " generated no player-facing mechanical detail");
        }

        // A shipped trait stamped onto a catalogue gun must show up among the stack's references.
        ItemStack gun = testGun(helper, CATALOG_GUN);
        // The stamp result is asserted, so a trait the gun would not accept fails here rather than
        // at the reference lookup.
        helper.m_246336_(StackTraits.add(gun, FOCUS), "A shipped trait could not be stamped onto a gun");
        helper.m_246336_(PBEventCombatTraits.stackReferences(gun).contains(FOCUS),
                "A stamped shipped trait was not reported among the stack's references");
        helper.m_177412_();
    }

    /**
     * The whole point of Focus is rewarding a settled aim. It must not pay out at the hip, must not
     * pay out until the aim has settled, and must not pay out to a moving shooter.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void focusRequiresAimHeldFromAStandstill(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = stampedGun(helper, FOCUS_GUN, FOCUS);
        player.m_150109_().m_6836_(0, gun);
        LivingEntity target = target(helper, EntityType.f_20501_);

        // A hip-fired shot stays at base damage.
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 10.0),
                "Focus paid out on a hit taken from the hip");

        CombatRuleHandler.onAim(new GunAimEvent(player, gun, true));

        // Aimed, but the settle window has not elapsed yet: still base damage.
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 10.0),
                "Focus paid out before the aim had settled");

        // Everything inside runs only after the 21 passed here, which must cover Focus's settle
        // window; the hip and fresh-aim checks above have to run before it.
        helper.m_177306_(21L, () -> {
            // Once the aim has settled, a stationary shot receives the bonus.
            helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 11.5),
                    "A settled, stationary shot did not receive Focus");

            // Horizontal movement cancels the payoff.
            player.m_20256_(new Vec3(0.3D, 0.0D, 0.0D));
            helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 10.0),
                    "Focus paid out to a moving shooter");

            helper.m_177412_();
        });
    }

    /**
     * Momentum gains a fire-rate stack per landed shot, caps at three stacks, and clears on a miss.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void momentumStacksOnLandedShotsAndClearsOnAMiss(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = stampedGun(helper, MOMENTUM_GUN, MOMENTUM);
        player.m_150109_().m_6836_(0, gun);

        Attribute fireRate = PBEventAttributes.FIRE_RATE_MULT.get();

        for (int stack = 1; stack <= 3; stack++) {
            resolveShot(player, gun, GunShotResolvedEvent.Outcome.HIT, 1);
            // Each landed shot adds 0.05 to a base of 1.0: 1.05, 1.10, then 1.15 after three.
            helper.m_246336_(closeTo(attribute(player, fireRate), 1.0D + 0.05D * stack),
                    "Momentum stack " + stack + " did not apply its share of the fire-rate bonus");
        }

        // The fourth landed shot must not push past the cap of three.
        resolveShot(player, gun, GunShotResolvedEvent.Outcome.HIT, 1);
        helper.m_246336_(closeTo(attribute(player, fireRate), 1.15D),
                "A fourth landed shot pushed Momentum past its cap");

        // A miss is reported with a hit count of 0, and the fire rate must drop back to exactly
        // the 1.0 base.
        resolveShot(player, gun, GunShotResolvedEvent.Outcome.MISS, 0);
        helper.m_246336_(closeTo(attribute(player, fireRate), 1.0D), "A miss did not clear Momentum");

        helper.m_177412_();
    }

    /**
     * Last Round is counterintuitive in both directions, so it is proven in both: the final round
     * must fire eight times for the normal cost of one, and the damage payoff must ride on that
     * final round and nothing else.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void lastRoundRepeatsTheFinalRoundAndPaysOffWhenEmpty(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = loadedGun(helper, LAST_ROUND_GUN, 1);
        // The stamp result is ignored here, unlike in stampedGun.
        StackTraits.add(gun, LAST_ROUND);
        player.m_150109_().m_6836_(0, gun);
        FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        LivingEntity target = target(helper, EntityType.f_20501_);

        // Eight uses of the one round: the first seven cost nothing, the eighth consumes it.
        int ammo = 1;
        // The local ammo count is the only thing that drops; the gun's stored ammo stays at 1
        // throughout, so every call sees the single final round. Expected costs: uses 1 to 7 cost
        // 0, use 8 costs 1, leaving 1 - 1 = 0.
        for (int shot = 1; shot <= 8; shot++) {
            int cost = CombatRuleHandler.resolveAmmoConsumption(player, gun, fireMode, ammo, 1);
            helper.m_246336_(cost == (shot == 8 ? 1 : 0),
                    "Use " + shot + " of the final round consumed the wrong amount of ammo");
            ammo -= cost;
        }
        helper.m_246336_(ammo == 0, "Eight uses of the final round did not leave the magazine empty");

        // The payoff must not apply to a shot taken from a magazine with rounds still in it.
        setAmmo(gun, 3);
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 10.0),
                "Last Round paid out with rounds still in the magazine");

        setAmmo(gun, 0);
        // 10.0 base to 13.5 is a 35% bonus, paid only with the magazine at 0.
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 13.5),
                "The final round did not receive Last Round's damage payoff");

        helper.m_177412_();
    }

    /**
     * Fresh Magazine's exclusion is the part most likely to be lost in a tuning pass. A reload into
     * an empty magazine must grant nothing; a reload with rounds to spare must grant the bonus.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void freshMagazineRewardsOnlyATacticalReload(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = loadedGun(helper, FRESH_MAGAZINE_GUN, 0);
        StackTraits.add(gun, FRESH_MAGAZINE);
        player.m_150109_().m_6836_(0, gun);

        int capacity = capacity(gun);
        // A single-round magazine could only ever reload dry, so nothing here could distinguish a
        // tactical reload from a dry one.
        helper.m_246336_(capacity > 1, "Test gun " + FRESH_MAGAZINE_GUN + " cannot hold a spare round");
        Attribute bulletDamage = PBEventAttributes.BULLET_DAMAGE.get();

        // A dry reload: the magazine starts empty.
        reloadTo(player, gun, capacity);
        helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.0D),
                "Reloading an empty magazine granted Fresh Magazine");

        // Any spare round at the moment of the reload is proof of tactical timing.
        setAmmo(gun, capacity - 1);
        reloadTo(player, gun, capacity);
        // Fresh Magazine raises the bullet damage attribute from 1.0 to 1.15.
        helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.15D),
                "Reloading with rounds to spare did not grant Fresh Magazine");

        helper.m_177412_();
    }

    /**
     * A reload must not pay out when the rounds load, only once the weapon reports that it
     * finished.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void aReloadPaysOutWhenItFinishesNotWhenItLoads(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = loadedGun(helper, FRESH_MAGAZINE_GUN, 0);
        StackTraits.add(gun, FRESH_MAGAZINE);
        player.m_150109_().m_6836_(0, gun);

        int capacity = capacity(gun);
        Attribute bulletDamage = PBEventAttributes.BULLET_DAMAGE.get();

        setAmmo(gun, capacity - 1);
        // No completion report follows here, so the full magazine alone must not arm the payoff.
        reloadIteration(player, gun, capacity);

        // A full, tactical magazine is present — and still nothing pays: the weapon has not said
        // it finished, so this may be the first frame of an iterative reload.
        helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.0D),
                "The reload paid out while the rounds were still being loaded");

        CombatRuleHandler.notifyReloadFinished(player);
        helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.15D),
                "The reload did not pay out once the weapon reported it had finished");

        helper.m_177412_();
    }

    /**
     * A reload whose rounds are still going in must not time out in the middle of the loading
     * animation; only the completion report makes the payoff land.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 300)
    public static void aStillRunningIterativeReloadIsNotDeclaredFinished(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = loadedGun(helper, FRESH_MAGAZINE_GUN, 0);
        StackTraits.add(gun, FRESH_MAGAZINE);
        player.m_150109_().m_6836_(0, gun);

        int capacity = capacity(gun);
        Attribute bulletDamage = PBEventAttributes.BULLET_DAMAGE.get();

        setAmmo(gun, capacity - 1);
        // The first round goes in.
        reloadIteration(player, gun, capacity);

        // Together with anUnreportedReloadCompletesOnItsOwn, this pins the self-completion
        // fallback. A lone iteration must complete after 65. Here the iteration at 25 must hold
        // the payoff through the tick at 65, which is 40 after it, so each iteration has to
        // restart the wait rather than count from the first.
        helper.m_177306_(25L, () -> {
            // The rounds keep going in right through the animation.
            reloadIteration(player, gun, capacity);
            CombatRuleHandler.tickPlayer(player);
            helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.0D),
                    "The reload completed while rounds were still going in");

            helper.m_177306_(40L, () -> {
                // Still loading after a longer wait: the reload must not time out and pay off.
                reloadIteration(player, gun, capacity);
                CombatRuleHandler.tickPlayer(player);
                helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.0D),
                        "A reload still loading rounds timed out and paid off mid-animation");

                CombatRuleHandler.notifyReloadFinished(player);
                helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.15D),
                        "The reload did not pay off once it actually finished");

                helper.m_177412_();
            });
        });
    }

    /**
     * A weapon that reports its own reload needs no timeout at all: the payoff must arm when the
     * report clears, even arbitrarily long after it began, and not a tick before.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 300)
    public static void aWeaponReportingItselfReloadingHoldsThePayoff(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = loadedGun(helper, FRESH_MAGAZINE_GUN, 0);
        StackTraits.add(gun, FRESH_MAGAZINE);
        player.m_150109_().m_6836_(0, gun);

        int capacity = capacity(gun);
        Attribute bulletDamage = PBEventAttributes.BULLET_DAMAGE.get();

        // The weapon reports itself reloading before and after the rounds go in.
        setAmmo(gun, capacity - 1);
        // The flag is raised both before and after the iteration, so the iteration's own handling
        // cannot clear it.
        CombatRuleHandler.notifyClientReloadState(player, true);
        reloadIteration(player, gun, capacity);
        CombatRuleHandler.notifyClientReloadState(player, true);

        // 90 is longer than the 65 that completes an unreported reload, so the client reloading
        // flag alone must hold the payoff past the fallback.
        helper.m_177306_(90L, () -> {
            CombatRuleHandler.tickPlayer(player);
            helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.0D),
                    "The payoff landed mid-animation while the weapon still reported itself reloading");

            CombatRuleHandler.notifyClientReloadState(player, false);
            helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.15D),
                    "The payoff did not land when the weapon reported the reload over");

            helper.m_177412_();
        });
    }

    /**
     * A reload nothing reports finished must still complete on its own after a while, but not on
     * the very next tick.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void anUnreportedReloadCompletesOnItsOwn(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = loadedGun(helper, FRESH_MAGAZINE_GUN, 0);
        StackTraits.add(gun, FRESH_MAGAZINE);
        player.m_150109_().m_6836_(0, gun);

        int capacity = capacity(gun);
        Attribute bulletDamage = PBEventAttributes.BULLET_DAMAGE.get();

        setAmmo(gun, capacity - 1);
        // The signals stop and nothing else ever arrives.
        reloadIteration(player, gun, capacity);
        // This is the only tick between the iteration and the wait, so the fallback must need more
        // than one tick.
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.0D),
                "An unfinished reload paid out on the very next tick");

        helper.m_177306_(65L, () -> {
            CombatRuleHandler.tickPlayer(player);
            helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.15D),
                    "A reload nothing reported finished never completed on its own");

            helper.m_177412_();
        });
    }

    /**
     * Several iterations of one reload count as a single reload: one new magazine, no dry-reload
     * payoff, and a later tactical reload still pays.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void anIterativeReloadCountsAsOneReload(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = loadedGun(helper, FRESH_MAGAZINE_GUN, 0);
        StackTraits.add(gun, FRESH_MAGAZINE);
        player.m_150109_().m_6836_(0, gun);

        int capacity = capacity(gun);
        // reloadIteration skips setting ammo when given 0 or less, so a zero capacity would leave
        // the magazine empty and make the identity checks meaningless.
        helper.m_246336_(capacity > 0, "Test gun " + FRESH_MAGAZINE_GUN + " reported no magazine capacity");
        Attribute bulletDamage = PBEventAttributes.BULLET_DAMAGE.get();

        // The magazine identity read before any reload. It is compared after the reload to prove
        // exactly one new magazine was started.
        long deadMagazine = CombatStateService.currentMagazine(gun, helper.m_177100_().m_46467_());

        // Two iterations, then the completion report.
        reloadIteration(player, gun, capacity);
        reloadIteration(player, gun, capacity);
        CombatRuleHandler.notifyReloadFinished(player);

        long firedMagazine = CombatStateService.currentMagazine(gun, helper.m_177100_().m_46467_());
        // Both iterations loaded to full capacity, yet the reload began from 0 rounds, so it still
        // counts as dry.
        helper.m_246336_(firedMagazine != deadMagazine, "The reload did not start a new magazine");
        // The reload started dry, so it must not arm Fresh Magazine.
        helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.0D),
                "A dry reload armed Fresh Magazine off the magazine its own first iteration filled");

        // A second completion report must not start yet another magazine.
        CombatRuleHandler.notifyReloadFinished(player);
        long settledMagazine = CombatStateService.currentMagazine(gun, helper.m_177100_().m_46467_());
        helper.m_246336_(settledMagazine == firedMagazine, "One reload rotated the magazine identity more than once");

        // A tactical reload afterwards — spare rounds in — still arms Fresh Magazine, proving the
        // coalescing did not suppress a real reload.
        setAmmo(gun, capacity - 1);
        reloadTo(player, gun, capacity);
        helper.m_246336_(closeTo(attribute(player, bulletDamage), 1.15D),
                "Coalescing the iterations also suppressed a real tactical reload");

        helper.m_177412_();
    }

    /**
     * Headhunter scales damage from the largest kill the gun remembers: it starts at nothing, the
     * record never goes down, and it belongs to the stack that earned it alone.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void headhunterScalesDamageFromItsLargestRememberedKill(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = stampedGun(helper, HEADHUNTER_GUN, HEADHUNTER);
        ItemStack twin = testGun(helper, HEADHUNTER_GUN);
        player.m_150109_().m_6836_(0, gun);
        LivingEntity target = target(helper, EntityType.f_20501_);

        // No record yet: base damage.
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 10.0),
                "Headhunter scaled damage before it had remembered anything");

        // Each kill uses a fresh target. The target created above is reused only for measuring
        // hits, and landKill never damages it.
        landKill(player, gun, target(helper, EntityType.f_20501_));
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 11.0),
                "Killing a twenty-health target did not scale Headhunter's damage");

        // A bigger kill replaces the record and raises the bonus.
        landKill(player, gun, target(helper, EntityType.f_20460_));
        // The bonus works out to 0.5% per point of the record: 100 gives 10.0 × 1.5 = 15.0, and
        // the 11.0 above matches a record of 20.
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 15.0),
                "Killing a hundred-health target did not raise Headhunter's record");

        // A smaller kill must never walk the record down.
        landKill(player, gun, target(helper, EntityType.f_20555_));
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 15.0),
                "A smaller kill walked Headhunter's record back down");
        // The record is compared exactly, not with closeTo, because it must hold the kill's value
        // unchanged.
        helper.m_246336_(CombatStateService.permanentValue(gun, HEADHUNTER.toString(), "largest_kill") == 100.0D,
                "Headhunter's record was not stored on the weapon that made the kill");

        // The twin stack carries the gun, not the record: its bonus waits for its own kills.
        helper.m_246336_(CombatStateService.permanentValue(twin, HEADHUNTER.toString(), "largest_kill") == 0.0D,
                "Headhunter's record leaked onto another stack of the same gun");

        helper.m_177412_();
    }

    private static @NotNull ResourceLocation trait(@NotNull String name) {
        return ResourceLocation.fromNamespaceAndPath("pointblankevents", name);
    }

    private static @NotNull ResourceLocation gun(@NotNull String name) {
        return ResourceLocation.fromNamespaceAndPath("pointblank", name);
    }

    /**
     * The stack is built even when the assertion above fails, so callers can still receive a stack
     * whose item is not a GunItem.
     */
    private static @NotNull ItemStack testGun(@NotNull GameTestHelper helper, @NotNull ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank test gun " + id);
        return new ItemStack(item);
    }

    private static @NotNull ItemStack stampedGun(@NotNull GameTestHelper helper,
                                                 @NotNull ResourceLocation id,
                                                 @NotNull ResourceLocation trait) {
        ItemStack gun = testGun(helper, id);
        helper.m_246336_(StackTraits.add(gun, trait),
                "Stamping " + trait + " reported no change");
        return gun;
    }

    private static @NotNull ItemStack loadedGun(@NotNull GameTestHelper helper,
                                                @NotNull ResourceLocation id,
                                                int ammo) {
        ItemStack gun = testGun(helper, id);
        gun.m_41784_();
        helper.m_246336_(GunItem.getFireModeInstance(gun) != null,
                "Point Blank test gun " + id + " reported no fire mode");
        setAmmo(gun, ammo);
        return gun;
    }

    private static void setAmmo(@NotNull ItemStack gun, int ammo) {
        FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        if (fireMode != null) {
            GunItem.setAmmo(gun, fireMode, ammo);
        }
    }

    /** The magazine capacity Point Blank reports for the gun's fire mode, or 0 if there is none. */
    private static int capacity(@NotNull ItemStack gun) {
        FireModeInstance instance = GunItem.getFireModeInstance(gun);
        return instance == null || !(gun.m_41720_() instanceof GunItem gunItem)
                ? 0
                : gunItem.getMaxAmmoCapacity(gun, instance);
    }

    private static @NotNull LivingEntity target(@NotNull GameTestHelper helper,
                                                @NotNull EntityType<? extends LivingEntity> type) {
        // The explicit throw below guarantees a non-null return however the assertion before it
        // reports failure.
        LivingEntity living = type.m_20615_(helper.m_177100_());
        helper.m_246336_(living != null, "Could not create a " + type + " test target");
        if (living == null) {
            throw new IllegalStateException("Could not create a " + type + " test target");
        }
        return living;
    }

    private static float landHit(@NotNull Player player,
                                  @NotNull ItemStack gun,
                                  @NotNull LivingEntity target,
                                  float damage) {
        // The handler may change the damage in place; the value after onHit is what the tests
        // compare against the base passed in.
        GunHitEvent hit = new GunHitEvent(
                player,
                target,
                gun,
                null,
                player.m_269291_().m_269075_(player),
                damage);
        CombatRuleHandler.onHit(hit);
        return hit.getDamage();
    }

    private static void landKill(@NotNull Player player,
                                  @NotNull ItemStack gun,
                                  @NotNull LivingEntity target) {
        CombatRuleHandler.onKill(new GunKillEvent(
                player,
                target,
                gun,
                player.m_269291_().m_269075_(player)));
    }

    /**
     * One iteration of a reload: the Pre event, the rounds entering the magazine, and the Post
     * event at the loaded amount — nothing else. Callers that model a reload the weapon reports
     * finishing follow this with a completion report.
     */
    private static void reloadIteration(@NotNull Player player,
                                        @NotNull ItemStack gun,
                                        int loadedAmount) {
        CombatRuleHandler.onReloadPre(new GunReloadEvent.Pre(player, gun));
        // A zero or negative amount leaves the stored ammo unchanged, and the Post event clamps
        // negative amounts to 0.
        if (loadedAmount > 0) {
            setAmmo(gun, loadedAmount);
        }
        CombatRuleHandler.onReloadPost(new GunReloadEvent.Post(player, gun, Math.max(0, loadedAmount)));
    }

    /**
     * A complete reload: the iteration, then the completion report.
     */
    private static void reloadTo(@NotNull Player player,
                                 @NotNull ItemStack gun,
                                 int loadedAmount) {
        // The completion report always follows the iteration, so this stands for a reload the
        // weapon reports finished.
        reloadIteration(player, gun, loadedAmount);
        CombatRuleHandler.notifyReloadFinished(player);
    }

    private static void resolveShot(@NotNull Player player,
                                    @NotNull ItemStack gun,
                                    @NotNull GunShotResolvedEvent.Outcome outcome,
                                    int hitCount) {
        // Only the outcome and hit count vary between calls; every other field is fixed at null,
        // zero or false.
        CombatRuleHandler.onShotResolved(new GunShotResolvedEvent(
                player,
                gun,
                null,
                null,
                0,
                0,
                false,
                0L,
                outcome,
                hitCount,
                0,
                0,
                0,
                0.0F,
                null));
    }

    private static double attribute(@NotNull Player player, @NotNull Attribute attribute) {
        AttributeInstance instance = player.m_21051_(attribute);
        // A missing attribute reads as NaN, so any closeTo check on it fails.
        return instance == null ? Double.NaN : instance.m_22135_();
    }

    private static boolean closeTo(double actual, double expected) {
        return Math.abs(actual - expected) < EPSILON;
    }
}
