/*
 * Game tests that push the combat trait layer through edge cases. The gameplay config packet must
 * round-trip every combination of its four boolean flags and leave no bytes behind. Rule parsing
 * must return nothing for rules whose repeatRound value has the wrong shape. Item trait
 * registration must bump the generation counter only when an item's trait list changes. A
 * GunHitEvent posted on the Forge event bus must reach the rule handler and apply a registered
 * damage multiplier. The last test saves the gun's existing rules and puts them back in a finally
 * block.
 */
package org.bridatro.pointblankevents.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vicmatskiv.pointblank.item.GunItem;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.network.GameplayConfigS2CPacket;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.SyncedGameplayConfig;

@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class TraitRobustnessGameTests {
    /**
     * Shared batch name that puts all four tests in the same batch.
     */
    private static final String BATCH = "trait_robustness";

    private TraitRobustnessGameTests() {
    }

    public static void register(@NotNull RegisterGameTestsEvent event) {
        event.register(TraitRobustnessGameTests.class);
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public static void gameplayConfigPacketRoundTripsEverySyncedValue(@NotNull GameTestHelper helper) {
        // Counting 0 to 15 covers all 16 combinations of the four flags; for example bits = 5
        // (binary 0101) sets the first and third flags true and the others false, while the
        // remaining fields stay fixed.
        for (int bits = 0; bits < 16; bits++) {
            SyncedGameplayConfig.Snapshot sent = new SyncedGameplayConfig.Snapshot(
                    (bits & 1) != 0,
                    (bits & 2) != 0,
                    (bits & 4) != 0,
                    (bits & 8) != 0,
                    false, 0.002D, 0.02D, 4.0D
            );
            // The buffer is released in the finally block, so it is freed even when a check throws
            // partway through.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                GameplayConfigS2CPacket.encode(new GameplayConfigS2CPacket(sent), buffer);
                SyncedGameplayConfig.Snapshot received = GameplayConfigS2CPacket.decode(buffer).snapshot();
                helper.m_246336_(
                        sent.equals(received),
                        "The gameplay config packet altered a synced value: sent " + sent + ", received " + received
                );
                // Bytes left over mean encode writes a field that decode never reads, even when
                // the decoded snapshot happens to match.
                helper.m_246336_(
                        buffer.readableBytes() == 0,
                        "The gameplay config packet wrote more than it reads back: "
                                + buffer.readableBytes() + " bytes left unread for " + sent
                );
            } finally {
                buffer.release();
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public static void malformedRepeatRoundDoesNotAbortRuleParsing(@NotNull GameTestHelper helper) {
        // Two bad shapes: a string where a number is expected, and an object whose field has the
        // wrong type.
        JsonElement malformedPrimitive = JsonParser.parseString("""
                [
                  {
                    "id": "bad_primitive",
                    "trigger": "ammo_consume",
                    "effects": {"repeatRound": "not-a-number"}
                  }
                ]
                """);
        JsonElement malformedObject = JsonParser.parseString("""
                [
                  {
                    "id": "bad_object",
                    "trigger": "ammo_consume",
                    "effects": {"repeatRound": {"uses": true}}
                  }
                ]
                """);
        // An empty result shows the malformed rule was dropped; an exception thrown by parseRules
        // would fail the test instead.
        helper.m_246336_(
                PBEventCombatRules.parseRules(malformedPrimitive, "gametest:repeat_primitive").isEmpty(),
                "Malformed primitive repeatRound unexpectedly produced a rule"
        );
        helper.m_246336_(
                PBEventCombatRules.parseRules(malformedObject, "gametest:repeat_object").isEmpty(),
                "Malformed object repeatRound unexpectedly produced a rule"
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public static void itemTraitRegistrationInvalidatesOnlyWhenItChanges(@NotNull GameTestHelper helper) {
        ItemStack stack = new ItemStack(Items.f_42263_);
        ResourceLocation trait = ResourceLocation.fromNamespaceAndPath(
                "pointblankevents",
                "gametest_registration_generation"
        );
        // The generation counter is expected to rise by exactly one for a new trait list.
        long before = PBEventCombatTraits.generation();
        PBEventCombatTraits.register(Items.f_42263_, List.of(trait));
        helper.m_246336_(
                PBEventCombatTraits.generation() == before + 1L,
                "Adding an item trait did not invalidate baked trait rules"
        );
        helper.m_246336_(
                PBEventCombatTraits.itemReferences(stack).contains(trait),
                "Registered item trait was not visible on its stack"
        );
        // Registering the same list again must leave the counter unchanged, so identical
        // registrations do not invalidate caches.
        long afterAdd = PBEventCombatTraits.generation();
        PBEventCombatTraits.register(Items.f_42263_, List.of(trait));
        helper.m_246336_(
                PBEventCombatTraits.generation() == afterAdd,
                "An identical item trait registration invalidated caches unnecessarily"
        );
        // An empty list removes the item's traits and must raise the counter by one; the test
        // leaves the item with no traits registered.
        PBEventCombatTraits.register(Items.f_42263_, List.of());
        helper.m_246336_(
                PBEventCombatTraits.generation() == afterAdd + 1L,
                "Removing item traits did not invalidate baked trait rules"
        );
        helper.m_246336_(
                !PBEventCombatTraits.itemReferences(stack).contains(trait),
                "Empty registration left a stale item trait behind"
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public static void forgeEventBusDispatchesGunHitIntoTraitRules(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        Item gunItem = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("pointblank", "glock17"));
        // The explicit fail and return below keep the rest of the method from running with a
        // missing or non-gun item.
        helper.m_246336_(gunItem instanceof GunItem, "Could not resolve the trait hook test gun");
        if (!(gunItem instanceof GunItem)) {
            helper.m_177284_("Could not resolve the trait hook test gun");
            return;
        }

        ItemStack gun = new ItemStack(gunItem);
        // Puts the gun in the player's first slot, so the player is holding the gun the hit event
        // refers to.
        player.m_150109_().m_6836_(0, gun);
        LivingEntity target = EntityType.f_20501_.m_20615_(helper.m_177100_());
        helper.m_246336_(target != null, "Could not create the trait hook test target");
        if (target == null) {
            helper.m_177284_("Could not create the trait hook test target");
            return;
        }

        List<PBEventCombatRules.Rule> rules = PBEventCombatRules.parseRules(JsonParser.parseString("""
                [
                  {
                    "id": "event_bus_hit",
                    "trigger": "hit",
                    "effects": {"damageMultiplier": 2.0}
                  }
                ]
                """), "gametest:event_bus_hit");
        // Saves the gun's current rules so the finally block can put them back after the temporary
        // rule is registered.
        List<PBEventCombatRules.Rule> originalRules = PBEventCombatRules.get(gunItem);
        PBEventCombatRules.register(gunItem, rules);
        try {
            // Base damage is 5.0 and the registered rule's damageMultiplier is 2.0, so correct
            // dispatch gives 5.0 × 2.0 = 10.0; the 0.0001 tolerance allows for float rounding.
            GunHitEvent event = new GunHitEvent(player, target, gun, null, player.m_269291_().m_269075_(player), 5.0f);
            MinecraftForge.EVENT_BUS.post(event);
            helper.m_246336_(
                    Math.abs(event.getDamage() - 10.0f) < 0.0001f,
                    "The Forge event bus did not dispatch GunHitEvent into the combat trait handler"
            );
        } finally {
            // Putting the saved rules back before returning stops the doubled damage from reaching
            // other tests that use this gun.
            PBEventCombatRules.register(gunItem, originalRules);
            // Runs the handler's logout hook for the mock player once the event has been handled.
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        // Success is reported only after the finally block has restored the shared rule registry.
        helper.m_177412_();
    }
}
