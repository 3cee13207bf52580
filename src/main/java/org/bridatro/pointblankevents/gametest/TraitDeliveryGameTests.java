/*
 * Checks the separate routes by which combat traits reach a weapon: datapack bindings by item id
 * and by tag, item registration, traits stamped on an installed attachment (with whenSelected
 * gating), and stamped traits that answer draw, aim and leg-hit triggers. The batch hook first
 * loads the shipped trait JSON, overlays the test traits and installs test bindings plus one
 * registration. The after-batch hook reloads shipped combat data. Each test builds fresh stacks
 * and fires events straight into CombatRuleHandler. It then compares either the damage left on the
 * hit event or permanent counters read back from CombatStateService. The tests depend on the
 * fixtures, so they only make sense inside this batch.
 */
package org.bridatro.pointblankevents.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vicmatskiv.pointblank.attachment.Attachment;
import com.vicmatskiv.pointblank.attachment.Attachments;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.events.GunAimEvent;
import org.bridatro.pointblankevents.events.GunDrawEvent;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.handler.CombatDataReloadHandler;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatRuleService;
import org.bridatro.pointblankevents.service.CombatStateService;
import org.bridatro.pointblankevents.util.StackTraits;

@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class TraitDeliveryGameTests {
    /**
     * Batch name shared by every test and both hooks; the fixture install and restore only run
     * around tests that carry this exact value.
     */
    private static final String BATCH = "pointblankevents_trait_delivery";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Tolerance for comparing float event damage with double expectations, since products such as
     * 10 × 1.4 are not exact in float.
     */
    private static final double EPSILON = 1.0e-4D;

    /**
     * All test trait ids are built by trait(), so they sit under pointblankevents:gametest/ and
     * are keyed separately from the shipped traits they are merged with.
     */
    private static final ResourceLocation BOUND_BY_ITEM = trait("delivery/bound_by_item");
    private static final ResourceLocation BOUND_BY_TAG = trait("delivery/bound_by_tag");
    private static final ResourceLocation REGISTERED = trait("delivery/registered");
    private static final ResourceLocation ATTACHMENT_ALWAYS = trait("delivery/attachment_always");
    private static final ResourceLocation ATTACHMENT_SELECTED = trait("delivery/attachment_selected");
    private static final ResourceLocation QUICKDRAW = trait("trigger/quickdraw");
    private static final ResourceLocation OPENING_SHOT = trait("trigger/opening_shot");
    private static final ResourceLocation SETTLE = trait("trigger/settle");
    private static final ResourceLocation LEG_SHOT = trait("trigger/leg_shot");

    /**
     * Tag targeted by the by_tag binding; BINDING_TAG_GUN must be a member of it, which the first
     * test checks through itemReferences.
     */
    private static final String PISTOL_TAG = "pointblankevents:pistols";
    private static final ResourceLocation BINDING_ITEM_GUN = gun("xm29");
    private static final ResourceLocation BINDING_TAG_GUN = gun("p30l");
    /**
     * Must appear in neither the by_item list nor the pistol tag, so it can prove that bindings do
     * not leak onto untargeted weapons.
     */
    private static final ResourceLocation UNBOUND_GUN = gun("ar57");
    private static final ResourceLocation REGISTRATION_GUN = gun("m4sopmodii");
    private static final ResourceLocation ATTACHMENT_GUN = gun("aa12");
    private static final ResourceLocation TRIGGER_GUN = gun("lamg");
    private static final ResourceLocation LEGSHOT_GUN = gun("c14");
    /**
     * Looked up in the item registry by attachedGun, which refuses to continue unless it resolves
     * to an Attachment.
     */
    private static final ResourceLocation TEST_ATTACHMENT = gun("ar_suppressor");

    private TraitDeliveryGameTests() {
    }

    /**
     * Reads the shipped combat_traits JSON from the server's resources into the map first, then
     * putAll adds the test traits, so replaceTraits receives both sets rather than only the
     * fixtures. Bindings are replaced wholesale by the two test bindings, and REGISTRATION_GUN is
     * registered with REGISTERED directly in code.
     */
    @BeforeBatch(m_177037_ = BATCH)
    public static void installDeliveryFixtures(@NotNull ServerLevel level) {
        Map<ResourceLocation, JsonElement> traits = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(level.m_7654_().m_177941_(),
                "pointblankevents/combat_traits",
                GSON,
                traits);
        traits.putAll(deliveryTraits());
        PBEventCombatTraits.replaceTraits(traits);
        PBEventCombatTraits.replaceBindings(deliveryBindings());
        PBEventCombatTraits.register(ForgeRegistries.ITEMS.getValue(REGISTRATION_GUN), List.of(REGISTERED));
    }

    /**
     * Hands the server to CombatDataReloadHandler so shipped combat data takes the place of the
     * fixture traits and bindings once the batch ends.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void restoreShippedData(@NotNull ServerLevel level) {
        CombatDataReloadHandler.reload(level.m_7654_());
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void datapackBindingsReachItemsByIdAndByTag(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack byId = testGun(helper, BINDING_ITEM_GUN);
        ItemStack byTag = testGun(helper, BINDING_TAG_GUN);
        ItemStack unbound = testGun(helper, UNBOUND_GUN);
        LivingEntity target = target(helper);

        // Bound guns must carry no stamped traits; otherwise a passing payoff could come from a
        // stamp instead of the binding under test.
        helper.m_246336_(StackTraits.read(byId).isEmpty() && StackTraits.read(byTag).isEmpty(),
                "A bound weapon carried stamped traits, so the binding is not what is being tested");
        helper.m_246336_(PBEventCombatTraits.itemReferences(byId).contains(BOUND_BY_ITEM),
                "An item-targeted binding did not reach its item");
        helper.m_246336_(PBEventCombatTraits.itemReferences(byTag).contains(BOUND_BY_TAG),
                "A tag-targeted binding did not reach a member of its tag");
        helper.m_246336_(PBEventCombatTraits.itemReferences(unbound).isEmpty(),
                "A binding reached a weapon it never targeted");

        // Each hit starts at 10 damage: the item binding multiplies by 1.5 to give 15, the tag
        // binding by 1.25 to give 12.5, and the unbound gun must stay at 10.
        helper.m_246336_(closeTo(landHit(player, byId, target, HitRegion.UNKNOWN, 10.0F), 15.0D),
                "An item-targeted binding did not contribute its rule at runtime");
        helper.m_246336_(closeTo(landHit(player, byTag, target, HitRegion.UNKNOWN, 10.0F), 12.5D),
                "A tag-targeted binding did not contribute its rule at runtime");
        helper.m_246336_(closeTo(landHit(player, unbound, target, HitRegion.UNKNOWN, 10.0F), 10.0D),
                "An unbound weapon received a bound trait's payoff");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void itemRegistrationContributesItsNamedTraits(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, REGISTRATION_GUN);
        LivingEntity target = target(helper);

        // The gun is checked twice: it must be reported among references, and collect for HIT must
        // return a rule whose JSON id is "registered". The payoff is then 10 × 1.4 = 14.
        helper.m_246336_(StackTraits.read(gun).isEmpty(),
                "The registration test weapon carried stamped traits");
        helper.m_246336_(PBEventCombatTraits.itemReferences(gun).contains(REGISTERED),
                "A registered named trait was not reported among the item's references");
        helper.m_246336_(hasRule(CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.HIT), "registered"),
                "A registered named trait did not contribute its rule");
        helper.m_246336_(closeTo(landHit(player, gun, target, HitRegion.UNKNOWN, 10.0F), 14.0D),
                "A registered named trait did not apply its payoff");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void attachmentTraitsContributeAndWhenSelectedGatesThem(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack unselected = attachedGun(helper, false);
        ItemStack selected = attachedGun(helper, true);
        LivingEntity target = target(helper);

        // Both guns carry the same stamped attachment; only the selected one has the selection
        // compound, so collect should drop the whenSelected rule for the other.
        List<CombatRuleService.BoundRule> withoutSelection = CombatRuleService.collect(player, unselected,
                PBEventCombatRules.Trigger.HIT);
        helper.m_246336_(hasRule(withoutSelection, "attachment_always"),
                "An installed attachment did not contribute its unconditional rule");
        helper.m_246336_(!hasRule(withoutSelection, "attachment_selected"),
                "A whenSelected rule applied while its attachment was not selected");
        List<CombatRuleService.BoundRule> withSelection = CombatRuleService.collect(player, selected,
                PBEventCombatRules.Trigger.HIT);
        helper.m_246336_(hasRule(withSelection, "attachment_always") && hasRule(withSelection, "attachment_selected"),
                "Selecting the attachment did not enable its whenSelected rule");

        // Unselected: only attachment_always applies, 10 × 1.3 = 13. Selected: both multipliers
        // compound, 10 × 1.3 × 1.5 = 19.5, which fails if they were added instead (10 × 1.8 = 18).
        helper.m_246336_(closeTo(landHit(player, unselected, target, HitRegion.UNKNOWN, 10.0F), 13.0D),
                "An unselected attachment applied the wrong payoff");
        helper.m_246336_(closeTo(landHit(player, selected, target, HitRegion.UNKNOWN, 10.0F), 19.5D),
                "A selected attachment did not apply both of its rules");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void drawAndAimTriggersRunOnlyTheirOwnRules(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, TRIGGER_GUN);
        // Stamps all three trigger traits on one gun, so each event must pick out only the rules
        // whose trigger matches it. Each rule adds 1 to its own permanent counter.
        StackTraits.add(gun, QUICKDRAW);
        StackTraits.add(gun, OPENING_SHOT);
        StackTraits.add(gun, SETTLE);
        player.m_150109_().m_6836_(0, gun);

        CombatRuleHandler.onDraw(new GunDrawEvent(player, gun));
        helper.m_246336_(counter(gun, QUICKDRAW, "draws") == 1.0D,
                "The draw trigger did not run its rule");
        helper.m_246336_(counter(gun, OPENING_SHOT, "aims") == 0.0D
                        && counter(gun, SETTLE, "settles") == 0.0D,
                "Drawing the weapon also ran an aim rule");

        // True marks raising the sights (aim_start). False at the next call marks lowering them
        // (aim_stop). After both calls each counter must be exactly 1, so neither event ran the
        // other's rule.
        CombatRuleHandler.onAim(new GunAimEvent(player, gun, true));
        helper.m_246336_(counter(gun, OPENING_SHOT, "aims") == 1.0D,
                "The aim_start trigger did not run its rule");
        helper.m_246336_(counter(gun, SETTLE, "settles") == 0.0D,
                "Raising the sights also ran the aim_stop rule");

        CombatRuleHandler.onAim(new GunAimEvent(player, gun, false));
        helper.m_246336_(counter(gun, SETTLE, "settles") == 1.0D,
                "The aim_stop trigger did not run its rule");
        helper.m_246336_(counter(gun, OPENING_SHOT, "aims") == 1.0D,
                "Lowering the sights ran the aim_start rule a second time");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void legshotTriggerOnlyAnswersLegHits(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, LEGSHOT_GUN);
        StackTraits.add(gun, LEG_SHOT);
        player.m_150109_().m_6836_(0, gun);
        LivingEntity target = target(helper);

        // Every hit is a new event starting at 10 on the same target, so payoffs never accumulate.
        // Only the Legshot event should reach the legshot trigger, giving 10 × 1.4 = 14, while
        // head, torso and unclassified hits stay at 10.
        helper.m_246336_(closeTo(landHit(player, gun, target, HitRegion.HEAD, 10.0F), 10.0D),
                "A precision hit reached the leg-shot trigger");
        helper.m_246336_(closeTo(landHit(player, gun, target, HitRegion.TORSO, 10.0F), 10.0D),
                "A body shot reached the leg-shot trigger");
        helper.m_246336_(closeTo(landHit(player, gun, target, HitRegion.UNKNOWN, 10.0F), 10.0D),
                "An unclassified hit reached the leg-shot trigger");
        helper.m_246336_(closeTo(landHit(player, gun, target, HitRegion.LEGS, 10.0F), 14.0D),
                "A leg hit did not reach the leg-shot trigger");
        helper.m_177412_();
    }

    /**
     * Builds the in-code trait definitions keyed by trait id. Each value is a JSON object with a
     * rules array whose entries carry an id, a trigger and effects. LinkedHashMap keeps them in
     * declaration order.
     */
    private static @NotNull Map<ResourceLocation, JsonElement> deliveryTraits() {
        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>();
        traits.put(BOUND_BY_ITEM, hitMultiplier("bound_by_item", 1.5D, false));
        traits.put(BOUND_BY_TAG, hitMultiplier("bound_by_tag", 1.25D, false));
        traits.put(REGISTERED, hitMultiplier("registered", 1.4D, false));
        traits.put(ATTACHMENT_ALWAYS, hitMultiplier("attachment_always", 1.3D, false));
        traits.put(ATTACHMENT_SELECTED, hitMultiplier("attachment_selected", 1.5D, true));
        traits.put(QUICKDRAW, triggerCounter("quickdraw", "draw", "draws"));
        traits.put(OPENING_SHOT, triggerCounter("opening_shot", "aim_start", "aims"));
        traits.put(SETTLE, triggerCounter("settle", "aim_stop", "settles"));
        traits.put(LEG_SHOT, json("""
                {
                  "rules": [{
                    "id": "leg_shot",
                    "trigger": "legshot",
                    "effects": {"damageMultiplier": 1.4}
                  }]
                }
                """));
        return traits;
    }

    /**
     * Two bindings, each pairing a targets object (items or tags) with the list of trait ids to
     * grant. The ids are spliced in as strings via ResourceLocation's string form.
     */
    private static @NotNull Map<ResourceLocation, JsonElement> deliveryBindings() {
        Map<ResourceLocation, JsonElement> bindings = new LinkedHashMap<>();
        bindings.put(ResourceLocation.fromNamespaceAndPath("pointblankevents", "gametest/by_item"), json(
                "{\"targets\": {\"items\": [\"" + BINDING_ITEM_GUN + "\"]}, "
                        + "\"traits\": [\"" + BOUND_BY_ITEM + "\"]}"));
        bindings.put(ResourceLocation.fromNamespaceAndPath("pointblankevents", "gametest/by_tag"), json(
                "{\"targets\": {\"tags\": [\"" + PISTOL_TAG + "\"]}, "
                        + "\"traits\": [\"" + BOUND_BY_TAG + "\"]}"));
        return bindings;
    }

    /**
     * Emits a single hit-trigger rule scaling damage by the given factor. The whenSelected flag is
     * written only when true, so unselected rules omit the key entirely. The double is
     * concatenated as text, e.g. 1.25 becomes "damageMultiplier": 1.25.
     */
    private static @NotNull JsonElement hitMultiplier(@NotNull String id, double multiplier, boolean whenSelected) {
        return json("{\"rules\": [{\"id\": \"" + id + "\", \"trigger\": \"hit\""
                + (whenSelected ? ", \"whenSelected\": true" : "")
                + ", \"effects\": {\"damageMultiplier\": " + multiplier + "}}]}");
    }

    /**
     * Emits one rule for the named trigger that adds 1 to a permanent variable, e.g. ("quickdraw",
     * "draw", "draws") bumps "draws" on each draw event.
     */
    private static @NotNull JsonElement triggerCounter(@NotNull String id,
                                                       @NotNull String trigger,
                                                       @NotNull String variable) {
        return json("{\"rules\": [{\"id\": \"" + id + "\", \"trigger\": \"" + trigger + "\","
                + " \"effects\": {\"variables\": {\"" + variable
                + "\": {\"scope\": \"permanent\", \"operation\": \"add\", \"value\": 1}}}}]}");
    }

    /**
     * A failed lookup is reported as a check failure and then thrown, so the method never goes on
     * with a non-attachment item and the pattern variable is bound below.
     */
    private static @NotNull ItemStack attachedGun(@NotNull GameTestHelper helper, boolean select) {
        ItemStack gun = testGun(helper, ATTACHMENT_GUN);
        Item item = ForgeRegistries.ITEMS.getValue(TEST_ATTACHMENT);
        helper.m_246336_(item instanceof Attachment,
                "Missing Point Blank test attachment " + TEST_ATTACHMENT);
        if (!(item instanceof Attachment attachment)) {
            throw new IllegalStateException("Missing Point Blank test attachment " + TEST_ATTACHMENT);
        }
        ItemStack attachmentStack = new ItemStack(item);
        // The traits are stamped on the attachment stack, not the gun, so any rule found for the
        // gun can only have come through the installed attachment.
        StackTraits.add(attachmentStack, ATTACHMENT_ALWAYS);
        StackTraits.add(attachmentStack, ATTACHMENT_SELECTED);
        Attachments.addAttachment(gun, attachmentStack, true);
        if (select) {
            // Selection is recorded as a compound under key "sa" in the gun's tag, mapping the
            // attachment's category name to "//" followed by its name. Only the select=true gun
            // gets it.
            CompoundTag selected = new CompoundTag();
            selected.m_128359_(attachment.getCategory().getName(), "//" + attachment.getName());
            gun.m_41784_().m_128365_("sa", selected);
        }
        return gun;
    }

    private static @NotNull ResourceLocation trait(@NotNull String name) {
        return ResourceLocation.fromNamespaceAndPath("pointblankevents", "gametest/" + name);
    }

    private static @NotNull ResourceLocation gun(@NotNull String name) {
        return ResourceLocation.fromNamespaceAndPath("pointblank", name);
    }

    private static @NotNull JsonElement json(@NotNull String declared) {
        return JsonParser.parseString(declared);
    }

    /**
     * Confirms the registry entry is a GunItem and reports a failure otherwise; each call returns
     * a new stack, so stamps on one test's gun never reach another's.
     */
    private static @NotNull ItemStack testGun(@NotNull GameTestHelper helper, @NotNull ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank test gun " + id);
        return new ItemStack(item);
    }

    /**
     * A null entity fails the check and then throws, so callers always receive a usable target.
     */
    private static @NotNull LivingEntity target(@NotNull GameTestHelper helper) {
        LivingEntity target = EntityType.f_20501_.m_20615_(helper.m_177100_());
        helper.m_246336_(target != null, "Could not create a test target");
        if (target == null) {
            throw new IllegalStateException("Could not create a test target");
        }
        return target;
    }

    /**
     * Picks the event subclass from the region; UNKNOWN uses the base GunHitEvent. The handler is
     * called directly, and whatever damage it leaves on the event is returned, e.g. 10 becomes 14
     * for a 1.4 multiplier.
     */
    private static float landHit(@NotNull Player player,
                                 @NotNull ItemStack gun,
                                 @NotNull LivingEntity target,
                                 @NotNull HitRegion region,
                                 float damage) {
        DamageSource source = player.m_269291_().m_269075_(player);
        GunHitEvent hitEvent = switch (region) {
            case HEAD -> new GunHitEvent.Headshot(player, target, gun, null, source, damage);
            case TORSO -> new GunHitEvent.Torsoshot(player, target, gun, null, source, damage);
            case LEGS -> new GunHitEvent.Legshot(player, target, gun, null, source, damage);
            case UNKNOWN -> new GunHitEvent(player, target, gun, null, source, damage);
        };
        CombatRuleHandler.onHit(hitEvent);
        return hitEvent.getDamage();
    }

    /**
     * Counters are stored per trait: the owner key is the trait id's string form, so each trigger
     * rule writes to its own variable space.
     */
    private static double counter(@NotNull ItemStack gun,
                                  @NotNull ResourceLocation owner,
                                  @NotNull String variable) {
        return CombatStateService.permanentValue(gun, owner.toString(), variable);
    }

    private static boolean closeTo(double actual, double expected) {
        return Math.abs(actual - expected) < EPSILON;
    }

    /**
     * Matches on the rule's JSON id (e.g. "registered"), not the trait's ResourceLocation.
     */
    private static boolean hasRule(@NotNull List<CombatRuleService.BoundRule> rules, @NotNull String id) {
        return rules.stream().anyMatch(bound -> bound.rule().id().equals(id));
    }
}
