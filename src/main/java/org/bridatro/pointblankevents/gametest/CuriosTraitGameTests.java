/*
 * Tests that traits attached to an item worn in a Curios slot reach the player's held gun through
 * the compat layer and rule service. Before the batch, the shipped trait catalog is loaded and
 * four test traits are merged over it; after the batch, the shipped data is reloaded so the test
 * traits do not stay active. Each test equips a copy of the same vanilla item carrying one or more
 * trait ids, then drives the rule handlers directly and compares damage, attributes or stored
 * variables with expected numbers. The Curios inventory is reached by reflection through one
 * helper, and equipping and clearing both go through it.
 */
package org.bridatro.pointblankevents.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vicmatskiv.pointblank.item.GunItem;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.compat.CuriosCompat;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.events.GunKillEvent;
import org.bridatro.pointblankevents.handler.CombatDataReloadHandler;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatRuleService;
import org.bridatro.pointblankevents.service.CombatStateService;
import org.bridatro.pointblankevents.util.StackTraits;

/**
 * In-game tests of the Curios trait host: they check that the compat layer
 * reaches a real Curios inventory, contributes its rules like every other
 * source, upholds the no-{@code whenSelected}-on-a-host rule, and withdraws
 * passive state the moment the Curio leaves the player.
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class CuriosTraitGameTests {

    /**
     * Batch name shared by the before and after hooks and every test below, so the catalog swap
     * wraps exactly these tests.
     */
    private static final String BATCH = "pointblankevents_curios";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final double EPSILON = 0.0001D;
    /**
     * Curios types are named as strings and resolved at run time by withStacks, so nothing here
     * links against Curios directly.
     */
    private static final String CURIOS_API = "top.theillusivec4.curios.api.CuriosApi";
    private static final String ITEM_HANDLER = "top.theillusivec4.curios.api.type.capability.ICuriosItemHandler";
    private static final String STACKS_HANDLER = "top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler";

    /**
     * Test trait ids live under the gametest/curio/ path, for example
     * pointblankevents:gametest/curio/host, so they sit apart from shipped trait ids.
     */
    private static final ResourceLocation HOST = trait("host");
    private static final ResourceLocation PASSIVE_HOST = trait("passive_host");
    private static final ResourceLocation WHEN_SELECTED = trait("when_selected");
    private static final ResourceLocation PERMANENT = trait("permanent");

    /**
     * Each test uses its own gun id; testGun checks that every one is a registered GunItem.
     */
    private static final ResourceLocation HOST_GUN = gun("uar10");
    private static final ResourceLocation PASSIVE_GUN = gun("wa2000");
    private static final ResourceLocation SELECTED_GUN = gun("xm29");
    private static final ResourceLocation PERMANENT_GUN = gun("lamg");

    private CuriosTraitGameTests() {}

    /**
     * Loads every JSON file under pointblankevents/combat_traits from the server's resources into
     * the map, then overlays the test traits; putAll replaces any shipped entry with the same id
     * before the whole map goes to replaceTraits.
     */
    @BeforeBatch(m_177037_ = BATCH)
    public static void loadCurioCatalog(@NotNull ServerLevel level) {
        Map<ResourceLocation, JsonElement> traits = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(
                level.m_7654_().m_177941_(), "pointblankevents/combat_traits", GSON, traits);
        traits.putAll(curioTraits());
        PBEventCombatTraits.replaceTraits(traits);
    }

    @AfterBatch(m_177036_ = BATCH)
    public static void restoreShippedCatalog(@NotNull ServerLevel level) {
        // Reloads the shipped combat data so the merged test catalog does not outlive the batch.
        CombatDataReloadHandler.reload(level.m_7654_());
    }

    // --- The compat layer --------------------------------------------------

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void curiosIsInstalledAndGivesThePlayerAFunctionalSlot(@NotNull GameTestHelper helper) {
        // Runs before anything else, since every later step needs a real Curios inventory.
        helper.m_246336_(CuriosCompat.isLoaded(),
                "Curios is not loaded; the Curio trait host cannot be covered without it");
        Player player = helper.m_177368_();
        ItemStack curio = new ItemStack(Items.f_151049_);

        // A null slot means withStacks found no usable slot or could not reach Curios at all.
        String slot = equip(helper, player, curio);
        helper.m_246336_(slot != null, "Curios exposed no writable slot on the player");
        List<CuriosCompat.EquippedStack> equipped = CuriosCompat.equipped(player);
        helper.m_246336_(equipped.size() == 1, "The compat layer reported "
                + equipped.size() + " equipped curio(s) instead of one");
        // The stack must be the item that was equipped, and its slot type must equal the
        // identifier that equip wrote into.
        helper.m_246336_(equipped.get(0).stack().m_41720_() == Items.f_151049_
                        && equipped.get(0).slotType().equals(slot),
                "The compat layer reported the wrong stack or slot type");
        helper.m_177412_();
    }

    // --- Contribution, on-use, passive -------------------------------------

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void anEquippedCurioContributesItsRulesToTheHeldGun(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, HOST_GUN);
        // Puts the gun in inventory slot 0, the selected hotbar slot of a new player, so it counts
        // as the held gun.
        player.m_150109_().m_6836_(0, gun);
        LivingEntity target = target(helper);

        // Baseline with no host: a 10 damage hit must come back as 10, proving the gun alone
        // carries no payoff.
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 10.0),
                "A gun with no equipped host already had a Curio trait's payoff");

        ItemStack curio = new ItemStack(Items.f_151049_);
        StackTraits.add(curio, HOST);
        equipOrFail(helper, player, curio);

        // Collects the bound rules for the hit trigger; the host's rule must be present and tagged
        // with the Curio source, not some other source.
        List<CombatRuleService.BoundRule> rules = CombatRuleService.collect(
                player, gun, PBEventCombatRules.Trigger.HIT);
        helper.m_246336_(rules.stream().anyMatch(bound -> bound.rule().id().equals("curio_host")
                        && bound.source() == CombatRuleService.Source.CURIO),
                "An equipped host did not contribute its rule as a Curio source");
        // The host's damageMultiplier of 1.5 turns the 10 damage hit into 15.
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 15.0),
                "An equipped host did not apply its payoff to the held gun");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void whenSelectedRulesAreIgnoredOnACurioHost(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, SELECTED_GUN);
        player.m_150109_().m_6836_(0, gun);

        // One curio carries both a whenSelected trait and the plain host trait, so the test can
        // show the filter drops only the former.
        ItemStack curio = new ItemStack(Items.f_151049_);
        StackTraits.add(curio, WHEN_SELECTED);
        StackTraits.add(curio, HOST);
        equipOrFail(helper, player, curio);
        LivingEntity target = target(helper);

        // The unconditional rule still fires; the whenSelected one does not.
        List<CombatRuleService.BoundRule> rules = CombatRuleService.collect(
                player, gun, PBEventCombatRules.Trigger.HIT);
        helper.m_246336_(rules.stream().anyMatch(bound -> bound.rule().id().equals("curio_host")),
                "The unconditional rule on the same host was dropped too");
        helper.m_246336_(rules.stream().noneMatch(bound -> bound.rule().id().equals("curio_when_selected")),
                "A whenSelected rule was contributed by a Curio host");
        // If the whenSelected rule also fired, its 2.0 multiplier would push the result to 30
        // instead of 15.
        helper.m_246336_(closeTo(landHit(player, gun, target, 10.0F), 15.0),
                "A Curio host applied the whenSelected rule's payoff");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void unequippingAHostWithdrawsItsPassiveState(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, PASSIVE_GUN);
        player.m_150109_().m_6836_(0, gun);
        Attribute damage = PBEventAttributes.BULLET_DAMAGE.get();

        ItemStack curio = new ItemStack(Items.f_151049_);
        StackTraits.add(curio, PASSIVE_HOST);
        String slot = equipOrFail(helper, player, curio);
        // Passive state only changes when the player is ticked, so each attribute check comes
        // after a tickPlayer call.
        CombatRuleHandler.tickPlayer(player);
        // The passive rule adds 0.25 as multiply_total; from a value of 1.0 that gives 1.0 × 1.25
        // = 1.25.
        helper.m_246336_(closeTo(attribute(player, damage), 1.25),
                "An equipped host's passive attribute did not activate");

        // Empties the slot type that equipOrFail wrote into, so only the test curio is removed.
        clear(helper, player, slot);
        helper.m_246336_(CuriosCompat.equipped(player).isEmpty(), "The host was not actually unequipped");
        // A second tick is needed for the handler to notice the curio is gone and withdraw the
        // modifier, bringing the value back to 1.0.
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, damage), 1.0),
                "Unequipping the host left its passive attribute applied");
        helper.m_177412_();
    }

    // --- Permanent variables stay with the Curio ---------------------------

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void curioRulesKeepPermanentStateOnTheCurio(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, PERMANENT_GUN);
        player.m_150109_().m_6836_(0, gun);

        ItemStack curio = new ItemStack(Items.f_151049_);
        StackTraits.add(curio, PERMANENT);
        equipOrFail(helper, player, curio);

        // Fires the kill handler directly with a damage source built from the player, so one kill
        // runs the curio_kills add rule once.
        CombatRuleHandler.onKill(new GunKillEvent(player, target(helper), gun,
                player.m_269291_().m_269075_(player)));
        // Permanent variables are looked up by the trait id string and variable name; one kill
        // adding 1 must read 1.0 on the curio and stay 0.0 on the gun.
        helper.m_246336_(CombatStateService.permanentValue(curio, PERMANENT.toString(), "curio_kills") == 1.0,
                "A Curio rule did not record its permanent variable on the Curio");
        helper.m_246336_(CombatStateService.permanentValue(gun, PERMANENT.toString(), "curio_kills") == 0.0,
                "A Curio rule wrote its permanent variable onto the weapon instead");
        helper.m_177412_();
    }

    // --- Fixtures -----------------------------------------------------------

    @NotNull
    private static Map<ResourceLocation, JsonElement> curioTraits() {
        // Each entry pairs a test trait id with a rule set in the same JSON shape as the shipped
        // trait files.
        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>();
        // One hit rule multiplying damage by 1.5, the value behind the 10 to 15 checks.
        traits.put(HOST, json("""
                {
                  "rules": [{
                    "id": "curio_host",
                    "trigger": "hit",
                    "effects": {"damageMultiplier": 1.5}
                  }]
                }
                """));
        // One passive rule adding 0.25 to bullet damage as multiply_total, giving the 1.25
        // expected while equipped.
        traits.put(PASSIVE_HOST, json("""
                {
                  "rules": [{
                    "id": "curio_passive",
                    "trigger": "passive",
                    "effects": {
                      "attributes": {
                        "pointblankevents:bullet_damage": {"amount": 0.25, "operation": "multiply_total"}
                      }
                    }
                  }]
                }
                """));
        // A hit rule flagged whenSelected with a 2.0 multiplier; a Curio host must never
        // contribute it.
        traits.put(WHEN_SELECTED, json("""
                {
                  "rules": [{
                    "id": "curio_when_selected",
                    "trigger": "hit",
                    "whenSelected": true,
                    "effects": {"damageMultiplier": 2.0}
                  }]
                }
                """));
        // A kill rule that adds 1 to the permanent variable curio_kills.
        traits.put(PERMANENT, json("""
                {
                  "rules": [{
                    "id": "curio_permanent",
                    "trigger": "kill",
                    "effects": {
                      "variables": {
                        "curio_kills": {"scope": "permanent", "operation": "add", "value": 1}
                      }
                    }
                  }]
                }
                """));
        return traits;
    }

    /** The slot a stack was written into, or {@code null} if nothing was written. */
    @Nullable
    private static String equip(@NotNull GameTestHelper helper, @NotNull Player player,
                                @NotNull ItemStack curio) {
        // Returning the slot identifier, which is never null, stops withStacks at the first slot
        // type with a usable handler.
        return withStacks(helper, player, (slot, stacks) -> {
            // Writes the curio into index 0 of that handler, replacing whatever was there.
            stacks.setStackInSlot(0, curio);
            return slot;
        });
    }

    /**
     * Same as equip, but a missing slot fails the check and then throws, so callers never get null
     * back.
     */
    @NotNull
    private static String equipOrFail(@NotNull GameTestHelper helper, @NotNull Player player,
                                      @NotNull ItemStack curio) {
        String slot = equip(helper, player, curio);
        helper.m_246336_(slot != null, "Could not equip the test curio; Curios exposed no writable slot");
        if (slot == null) {
            throw new IllegalStateException("Could not equip the test curio");
        }
        return slot;
    }

    private static void clear(@NotNull GameTestHelper helper, @NotNull Player player,
                              @NotNull String slot) {
        // The action always returns null, so withStacks visits every slot type and only the one
        // whose identifier matches is emptied.
        withStacks(helper, player, (identifier, stacks) -> {
            if (identifier.equals(slot)) {
                stacks.setStackInSlot(0, ItemStack.f_41583_);
            }
            return null;
        });
    }

    @FunctionalInterface
    private interface SlotAction {
        @Nullable
        String apply(@NotNull String identifier, @NotNull IItemHandlerModifiable stacks);
    }

    // Reflective like the compat layer, so this class builds without Curios
    // on the classpath.
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable
    private static String withStacks(@NotNull GameTestHelper helper, @NotNull Player player,
                                     @NotNull SlotAction action) {
        // Looks up the player's Curios inventory, then walks its map of slot identifier to stacks
        // handler, giving each writable handler to the action in map order.
        try {
            Object optional = Class.forName(CURIOS_API)
                    .getMethod("getCuriosInventory", LivingEntity.class)
                    .invoke(null, player);
            // The inventory may come back wrapped in a LazyOptional, wrapped in an Optional, or
            // bare; every case is reduced to the inventory object or null.
            Object inventory = optional instanceof LazyOptional<?> lazy
                    ? lazy.resolve().orElse(null)
                    : optional instanceof Optional<?> maybe ? maybe.orElse(null) : optional;
            if (inventory == null) {
                return null;
            }
            Object curios = Class.forName(ITEM_HANDLER).getMethod("getCurios").invoke(inventory);
            // Anything other than a map yields null, just like an absent inventory.
            if (curios instanceof Map<?, ?> slots) {
                Method getStacks = Class.forName(STACKS_HANDLER).getMethod("getStacks");
                for (Map.Entry<?, ?> entry : slots.entrySet()) {
                    // Entries with a non-string key or a null handler are skipped.
                    if (entry.getKey() instanceof String identifier && entry.getValue() != null) {
                        Object handler = getStacks.invoke(entry.getValue());
                        // Only modifiable handlers with at least one slot are offered, since the
                        // actions always use index 0.
                        if (handler instanceof IItemHandlerModifiable stacks && stacks.getSlots() > 0) {
                            String result = action.apply(identifier, stacks);
                            if (result != null) {
                                return result;
                            }
                        }
                    }
                }
                return null;
            }
            return null;
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Reports the failure through the helper; the null return matches the no-slot case.
            helper.m_177284_("Could not reach the Curios inventory: " + exception);
            return null;
        }
    }

    @NotNull
    private static ResourceLocation trait(@NotNull String name) {
        return ResourceLocation.fromNamespaceAndPath("pointblankevents", "gametest/curio/" + name);
    }

    @NotNull
    private static ResourceLocation gun(@NotNull String name) {
        return ResourceLocation.fromNamespaceAndPath("pointblank", name);
    }

    @NotNull
    private static JsonElement json(@NotNull String declared) {
        return JsonParser.parseString(declared);
    }

    @NotNull
    private static ItemStack testGun(@NotNull GameTestHelper helper, @NotNull ResourceLocation id) {
        // Resolves the gun from the item registry; an id that is missing or not a GunItem fails
        // the check.
        Item item = ForgeRegistries.ITEMS.getValue(id);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank test gun " + id);
        return new ItemStack(item);
    }

    @NotNull
    @SuppressWarnings("deprecation")
    private static LivingEntity target(@NotNull GameTestHelper helper) {
        // Creates the target entity in the test level; creation can return null, which fails the
        // check and then throws so no hit or kill runs without a target.
        LivingEntity target = EntityType.f_20501_.m_20615_(helper.m_177100_());
        helper.m_246336_(target != null, "Could not create a test target");
        if (target == null) {
            throw new IllegalStateException("Could not create a test target");
        }
        return target;
    }

    private static float landHit(@NotNull Player player, @NotNull ItemStack gun,
                                 @NotNull LivingEntity target, float damage) {
        // Builds a hit event with the given base damage and a damage source built from the player,
        // runs the hit handler on it, and returns the damage the handler left on the event.
        GunHitEvent event = new GunHitEvent(player, target, gun, null,
                player.m_269291_().m_269075_(player), damage);
        CombatRuleHandler.onHit(event);
        return event.getDamage();
    }

    private static double attribute(@NotNull Player player, @NotNull Attribute attribute) {
        AttributeInstance instance = player.m_21051_(attribute);
        // An absent attribute gives NaN, and because every comparison with NaN is false, closeTo
        // then fails rather than passing by accident.
        return instance == null ? Double.NaN : instance.m_22135_();
    }

    private static boolean closeTo(double actual, double expected) {
        // Allows for float rounding: a result of 15.00001 still matches 15.0, since the difference
        // is below the 0.0001 EPSILON.
        return Math.abs(actual - expected) < EPSILON;
    }
}
