/*
 * Builds and serves the /vevents command tree, which edits and inspects the item in the executing
 * player's main hand. The tree covers stamped combat traits, gun texture overrides, bullet tints,
 * animated overlays and overlay presets, and a reset of this mod's attributes on players; more
 * subtrees come from the sibling command builders. Most handlers first fetch the held stack
 * through heldItem or heldGun, which report a message and return null when the hand holds the
 * wrong thing. They then parse their arguments, write through the util or register classes, and
 * echo feedback. Each "get" subcommand puts a single item tag into a fresh compound and passes it
 * to copyNbt, which sends it to the player's clipboard and echoes a clickable copy. Handlers
 * return 0 on failure and otherwise 1 or a count of the entries handled, which becomes the
 * command's result.
 */
package org.bridatro.pointblankevents.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.expr.ExprVariable;
import org.bridatro.pointblankevents.handler.CombatDataReloadHandler;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.network.PBEventsNetwork;
import org.bridatro.pointblankevents.register.GunOverlayEffect;
import org.bridatro.pointblankevents.register.GunOverlayPreset;
import org.bridatro.pointblankevents.register.MeldGrammar;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.util.BulletTint;
import org.bridatro.pointblankevents.util.GunOverlay;
import org.bridatro.pointblankevents.util.GunTexture;
import org.bridatro.pointblankevents.util.ShippedSkins;
import org.bridatro.pointblankevents.util.StackTraits;

/**
 * Holds only static members; the private constructor stops anyone from making an instance.
 */
public final class VEventsCommand {
    private VEventsCommand() {

    }

    /**
     * Forge registration hook that passes the event's dispatcher to register, so the whole tree is
     * registered each time this event is delivered.
     */
    public static void onRegisterCommands(final @NotNull RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds the tree in one expression so that every branch hangs off the single "vevents" root;
     * the subtrees built by the other command classes are attached last.
     */
    private static void register(final @NotNull CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier enforces the argument ranges before any handler runs: speed 0 to 20, scale and
        // pixelation 0 to 256, intensity 0 to 1. Each executes on an optional-argument chain
        // passes null for the arguments not yet reached, so the handler uses its defaults. For
        // example, "overlay set <effect> <colorA> <colorB> 2" ends up as setOverlay(ctx, colorA,
        // colorB, 2.0, null, null). Under "trait", only clear, get, reload, add and remove carry
        // the level-2 permission check; list, catalog, describe, values and status are open to any
        // source. Greedy-string arguments sit last in their chains because they consume the rest
        // of the input.
        dispatcher.register(Commands.m_82127_("vevents")
            .then(Commands.m_82127_("reset")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("attributes")

                    .executes(context -> resetAttributes(context, List.of(context.getSource().m_81375_())))
                    .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(context -> resetAttributes(context, EntityArgument.m_91477_(context, "targets")))))

            )
            .then(Commands.m_82127_("overlay")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("clear")
                    .executes(VEventsCommand::clearOverlay)
                )
                .then(Commands.m_82127_("get")
                    .executes(VEventsCommand::getOverlay)
                )
                .then(Commands.m_82127_("preset")
                    .then(Commands.m_82129_("preset", StringArgumentType.word())
                        .suggests((ctx, builder) ->
                            SharedSuggestionProvider.m_82967_(GunOverlayPreset.ids(), builder))
                        .executes(ctx -> applyPreset(ctx, null, null, null))
                        .then(Commands.m_82127_("pixelation")
                            .then(Commands.m_82129_("pixelation", FloatArgumentType.floatArg(0.0F, 256.0F))
                                .executes(ctx -> applyPreset(ctx, null, null, FloatArgumentType.getFloat(ctx, "pixelation")))))
                        .then(Commands.m_82129_("speed", FloatArgumentType.floatArg(0.0F, 20.0F))
                            .executes(ctx -> applyPreset(ctx, FloatArgumentType.getFloat(ctx, "speed"), null, null))
                            .then(Commands.m_82129_("scale", FloatArgumentType.floatArg(0.0F, 256.0F))
                                .executes(ctx -> applyPreset(ctx, FloatArgumentType.getFloat(ctx, "speed"), FloatArgumentType.getFloat(ctx, "scale"), null))
                                .then(Commands.m_82129_("pixelation", FloatArgumentType.floatArg(0.0F, 256.0F))
                                    .executes(ctx -> applyPreset(ctx,
                                        FloatArgumentType.getFloat(ctx, "speed"),
                                        FloatArgumentType.getFloat(ctx, "scale"),
                                        FloatArgumentType.getFloat(ctx, "pixelation"))))))))
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("effect", StringArgumentType.word())
                        .suggests((ctx, builder) ->
                            SharedSuggestionProvider.m_82967_(GunOverlayEffect.ids(), builder))
                        .executes(ctx -> setOverlay(ctx, null, null, null, null, null))
                        .then(Commands.m_82127_("pixelation")
                            .then(Commands.m_82129_("pixelation", FloatArgumentType.floatArg(0.0F, 256.0F))
                                .executes(ctx -> setOverlay(ctx, null, null, null, null,
                                    FloatArgumentType.getFloat(ctx, "pixelation")))))
                        .then(Commands.m_82129_("colorA", StringArgumentType.word())
                            .suggests((ctx, builder) -> suggestColor(ctx, builder, true))
                            .then(Commands.m_82129_("colorB", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestColor(ctx, builder, false))
                                .executes(ctx -> setOverlay(ctx,
                                    StringArgumentType.getString(ctx, "colorA"),
                                    StringArgumentType.getString(ctx, "colorB"),
                                    null, null, null))
                                .then(Commands.m_82129_("speed", FloatArgumentType.floatArg(0.0F, 20.0F))
                                    .executes(ctx -> setOverlay(ctx,
                                        StringArgumentType.getString(ctx, "colorA"),
                                        StringArgumentType.getString(ctx, "colorB"),
                                        FloatArgumentType.getFloat(ctx, "speed"), null, null))
                                    .then(Commands.m_82129_("scale", FloatArgumentType.floatArg(0.0F, 256.0F))
                                        .executes(ctx -> setOverlay(ctx,
                                            StringArgumentType.getString(ctx, "colorA"),
                                            StringArgumentType.getString(ctx, "colorB"),
                                            FloatArgumentType.getFloat(ctx, "speed"),
                                            FloatArgumentType.getFloat(ctx, "scale"), null))
                                        .then(Commands.m_82129_("pixelation", FloatArgumentType.floatArg(0.0F, 256.0F))
                                            .executes(ctx -> setOverlay(ctx,
                                                StringArgumentType.getString(ctx, "colorA"),
                                                StringArgumentType.getString(ctx, "colorB"),
                                                FloatArgumentType.getFloat(ctx, "speed"),
                                                FloatArgumentType.getFloat(ctx, "scale"),
                                                FloatArgumentType.getFloat(ctx, "pixelation"))))))))))
            )
            .then(Commands.m_82127_("texture")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("clear").executes(VEventsCommand::clearTexture))
                .then(Commands.m_82127_("get").executes(VEventsCommand::getTexture))
                .then(Commands.m_82129_("texture", StringArgumentType.greedyString())
                    .suggests(VEventsCommand::suggestTexture)
                    .executes(VEventsCommand::setTexture))
            )
            .then(Commands.m_82127_("bullet")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("clear").executes(VEventsCommand::clearBulletTint))
                .then(Commands.m_82127_("get").executes(VEventsCommand::getBulletTint))
                .then(Commands.m_82129_("color", StringArgumentType.word())
                    .suggests(VEventsCommand::suggestBulletColor)
                    .executes(ctx -> setBulletTint(ctx, null, null))
                    .then(Commands.m_82129_("intensity", FloatArgumentType.floatArg(0.0F, 1.0F))
                        .executes(ctx -> setBulletTint(ctx, FloatArgumentType.getFloat(ctx, "intensity"), null))
                        .then(Commands.m_82129_("parts", StringArgumentType.greedyString())
                            .suggests(VEventsCommand::suggestBulletParts)
                            .executes(ctx -> setBulletTint(ctx,
                                FloatArgumentType.getFloat(ctx, "intensity"),
                                StringArgumentType.getString(ctx, "parts"))))))
            )
            .then(Commands.m_82127_("trait")
                .then(Commands.m_82127_("clear")
                    .requires(source -> source.m_6761_(2))
                    .executes(VEventsCommand::clearTraits))
                .then(Commands.m_82127_("get")
                    .requires(source -> source.m_6761_(2))
                    .executes(VEventsCommand::getTraits))
                .then(Commands.m_82127_("list").executes(VEventsCommand::listTraits))
                .then(Commands.m_82127_("catalog").executes(VEventsCommand::listCatalog))
                .then(Commands.m_82127_("describe")
                    .executes(VEventsCommand::describeHeldTraits)
                    .then(Commands.m_82129_("trait", StringArgumentType.greedyString())
                        .suggests(VEventsCommand::suggestCatalogTraits)
                        .executes(VEventsCommand::describeTrait)))
                .then(Commands.m_82127_("values").executes(VEventsCommand::listTraitValues))
                .then(Commands.m_82127_("status").executes(VEventsCommand::showTraitStatus))
                .then(Commands.m_82127_("reload")
                    .requires(source -> source.m_6761_(2))
                    .executes(VEventsCommand::reloadTraits))
                .then(Commands.m_82127_("add")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("trait", StringArgumentType.greedyString())
                        .suggests(VEventsCommand::suggestCatalogTraits)
                        .executes(context -> editTrait(context, true))))
                .then(Commands.m_82127_("remove")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("trait", StringArgumentType.greedyString())
                        .suggests(VEventsCommand::suggestStackTraits)
                        .executes(context -> editTrait(context, false)))))
            .then(VEventsOrdnanceCommand.build())
            .then(VEventsMechanicCommand.build())
            .then(VEventsGunCommand.build())
            .then(VEventsVfxCommand.build())
            .then(VEventsDummyCommand.build())
        );
    }

    /**
     * Adds or removes one stamped trait ID on the held item. The checks that apply only to adding
     * run in a fixed order: the trait must be loaded, must not already come from the item or a
     * binding, must fit under the stamp cap, and must pass the meld grammar. Removing needs only a
     * parseable ID, so stamps for traits that are no longer loaded can still be removed.
     */
    private static int editTrait(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final boolean add
    ) throws CommandSyntaxException {
        ItemStack held = heldItem(ctx);
        if (held == null) return 0;
        // Trimmed because the greedy argument keeps any trailing spaces from the typed command.
        String raw = StringArgumentType.getString(ctx, "trait").trim();
        // A null result from this parse is treated as a malformed ID and reported below rather
        // than passed on.
        ResourceLocation trait = ResourceLocation.m_135820_(raw);
        if (trait == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                "'" + raw + "' is not a trait ID. Use namespace:path, such as pointblankevents:focus."
            ));
            return 0;
        }
        // The loaded-trait check runs only on add, so a remove still works for an ID whose
        // datapack has since been removed.
        if (add && !PBEventCombatTraits.contains(trait)) {
            ctx.getSource().m_81352_(Component.m_237113_(
                "No loaded combat trait '" + trait + "'. Run /vevents trait catalog to list them, "
                    + "or /vevents trait reload after editing a datapack."
            ));
            return 0;
        }
        // Refuses to stamp an ID that the item already has through its own registration or a
        // binding, because a second copy from a stamp would be a duplicate.
        if (add && PBEventCombatTraits.itemReferences(held).contains(trait)) {
            ctx.getSource().m_81352_(Component.m_237113_(
                held.m_41786_().getString() + " already carries '" + trait
                    + "' from its own registration or a datapack binding."
            ));
            return 0;
        }
        // Uses >= so that a stack already holding MAX_TRAITS stamps rejects one more.
        if (add && StackTraits.read(held).size() >= StackTraits.MAX_TRAITS) {
            ctx.getSource().m_81352_(Component.m_237113_(
                "The held item already carries the maximum of 32 stamped traits."
            ));
            return 0;
        }
        if (add) {
            // Validates against the item's full active reference set rather than just its stamps,
            // so a conflict with an inherited trait also blocks the addition.
            List<MeldGrammar.Violation> violations = MeldGrammar.validateAddition(
                PBEventCombatTraits.activeReferences(held), trait);
            if (!violations.isEmpty()) {
                // Collects every violation into one failure message, each on its own indented
                // line, so the player sees all conflicts at once.
                var failure = Component.m_237113_("'" + trait + "' cannot join "
                    + held.m_41786_().getString() + ":");
                for (MeldGrammar.Violation violation : violations) {
                    failure.m_7220_(Component.m_237113_("\n  " + violation.describe()));
                }
                ctx.getSource().m_81352_(failure);
                return 0;
            }
        }
        // Both StackTraits calls report whether the stack changed. A false result covers a
        // duplicate stamp on add or an absent stamp on remove, and both are reported as a failure.
        boolean changed = add ? StackTraits.add(held, trait) : StackTraits.remove(held, trait);
        if (!changed) {
            ctx.getSource().m_81352_(Component.m_237113_(String.format(
                "%s %s '%s'.",
                held.m_41786_().getString(),
                add ? "already carries" : "does not carry",
                trait
            )));
            return 0;
        }

        // The rule count is looked up after the change; for a trait that is not loaded it is shown
        // as it stands, which can be 0.
        int rules = PBEventCombatTraits.ruleCount(trait);
        // Passes true, as every handler here that changes an item or player does; the read-only
        // listings pass false.
        ctx.getSource().m_288197_(() -> Component.m_237113_(add ? "Added " : "Removed ")
            .m_7220_(traitName(trait))
            .m_7220_(Component.m_237113_(String.format(
                "%s %s (%d rule(s)).",
                add ? " to" : " from",
                held.m_41786_().getString(),
                rules
            ))), true);
        return 1;
    }

    /**
     * Lists the held item's traits in two groups: stamps, and traits inherited from the item or a
     * binding.
     */
    private static int listTraits(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ItemStack held = heldItem(ctx);
        if (held == null) return 0;
        List<ResourceLocation> stamped = StackTraits.read(held);
        List<ResourceLocation> inherited = new ArrayList<>(PBEventCombatTraits.itemReferences(held));
        // Removes stamped IDs from the inherited list, so a trait that is both stamped and
        // inherited appears once, under "stamped".
        inherited.removeAll(stamped);
        if (stamped.isEmpty() && inherited.isEmpty()) {
            ctx.getSource().m_288197_(
                () -> Component.m_237113_(held.m_41786_().getString() + " carries no combat traits."),
                false
            );
            // Returns 0 even though the "no traits" line goes out as normal feedback, so the
            // result still tells scripts that nothing was listed.
            return 0;
        }
        var message = Component.m_237113_(held.m_41786_().getString() + ":");
        appendTraitLines(message, stamped, "stamped");
        appendTraitLines(message, inherited, "item/binding");
        ctx.getSource().m_288197_(() -> message, false);
        // The result counts listed lines. For example, 2 stamps plus 3 other inherited traits
        // gives 5.
        return stamped.size() + inherited.size();
    }

    /**
     * Prints every loaded trait ID, sorted by its string form, together with the current binding
     * count.
     */
    private static int listCatalog(final @NotNull CommandContext<CommandSourceStack> ctx) {
        // Copied into a new list before sorting, so the collection returned by ids() is never
        // reordered here.
        List<ResourceLocation> ids = new ArrayList<>(PBEventCombatTraits.ids());
        if (ids.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No combat traits are loaded."));
            return 0;
        }
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        var message = Component.m_237113_(ids.size() + " loaded combat trait(s), "
            + PBEventCombatTraits.bindingCount() + " binding(s):");
        appendTraitLines(message, ids, null);
        ctx.getSource().m_288197_(() -> message, false);
        return ids.size();
    }

    /**
     * Looks up a trait's display data by typed ID. A malformed ID and an ID with no display data
     * both end in the same "Unknown combat trait." reply.
     */
    private static int describeTrait(final @NotNull CommandContext<CommandSourceStack> ctx) {
        ResourceLocation id = ResourceLocation.m_135820_(
            StringArgumentType.getString(ctx, "trait").trim());
        var display = id == null ? null : PBEventCombatTraits.display(id);
        if (display == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown combat trait."));
            return 0;
        }
        sendTraitDescription(ctx.getSource(), display);
        // Returns the number of detail lines, so a known trait with no details still succeeds in
        // chat but yields 0.
        return display.details().size();
    }

    /**
     * Sends one description block per named trait that the held item resolves to, and returns how
     * many were sent.
     */
    private static int describeHeldTraits(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ItemStack held = heldItem(ctx);
        if (held == null) return 0;
        var displays = PBEventCombatTraits.getDisplays(held);
        if (displays.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("The held item has no named combat traits."));
            return 0;
        }
        displays.forEach(display -> sendTraitDescription(ctx.getSource(), display));
        return displays.size();
    }

    /**
     * Builds a description block: the trait name, then an optional grey summary, then each detail
     * on an indented line, then a dark-grey "[technical details]" tag.
     */
    private static void sendTraitDescription(
        final @NotNull CommandSourceStack source,
        final @NotNull PBEventCombatTraits.TraitDisplay display
    ) {
        var message = Component.m_237119_().m_7220_(display.name());
        if (display.summary() != null) {
            message.m_7220_(Component.m_237113_("\n  "))
                .m_7220_(display.summary().m_6881_().m_130940_(ChatFormatting.GRAY));
        }
        for (var detail : display.details()) {
            message.m_7220_(Component.m_237113_("\n  ")).m_7220_(detail);
        }
        // The technical lines are joined into the tag's hover text, so they show only when the
        // player points at it instead of taking chat space.
        message.m_7220_(Component.m_237113_("\n  [technical details]").m_130938_(style ->
            style.m_131140_(ChatFormatting.DARK_GRAY)
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                    joinLines(display.technicalDetails())))));
        source.m_288197_(() -> message, false);
    }

    /**
     * Lists every expression variable token. Each one is aqua and copies its own token to the
     * clipboard when clicked; the result is the number of tokens.
     */
    private static int listTraitValues(final @NotNull CommandContext<CommandSourceStack> ctx) {
        var message = Component.m_237113_("Expression variables:");
        for (ExprVariable value : ExprVariable.values()) {
            String token = value.token();
            message.m_7220_(Component.m_237113_("\n  " + token).m_130938_(style ->
                style.m_131140_(ChatFormatting.AQUA)
                    .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, token))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("Click to copy")))));
        }
        ctx.getSource().m_288197_(() -> message, false);
        return ExprVariable.values().length;
    }

    /**
     * Shows the live rule state of each trait on the player's main-hand item. The stack comes
     * straight from the hand with no gun or empty check, so an unsuitable item simply yields no
     * statuses and the failure message.
     */
    private static int showTraitStatus(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = player.m_21205_();
        List<CombatRuleHandler.TraitRuntimeStatus> statuses =
            CombatRuleHandler.runtimeStatus(player, held);
        if (statuses.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                "The held gun has no inspectable named trait rules."));
            return 0;
        }
        var message = Component.m_237113_("Live trait state for ")
            .m_7220_(held.m_41786_())
            .m_7220_(Component.m_237113_(":"));
        for (CombatRuleHandler.TraitRuntimeStatus status : statuses) {
            var display = PBEventCombatTraits.display(status.traitId());
            message.m_7220_(Component.m_237113_("\n  "));
            message.m_7220_(display == null
                ? Component.m_237113_(status.traitId().toString())
                : display.name());
            // Builds one line per rule. A negative remainingTicks hides the timer, and a cooldown
            // of 0 or less prints "ready". For example, 2 of 5 stacks with 50 ticks left and no
            // cooldown reads "2/5 stacks, 2.5s remaining, ready", shown green when the rule is
            // active and grey otherwise.
            message.m_7220_(Component.m_237113_(" / " + status.ruleId()
                + ": " + status.stacks() + "/" + status.maxStacks() + " stacks"
                + (status.remainingTicks() >= 0L
                ? ", " + formatTicks(status.remainingTicks()) + " remaining"
                : "")
                + (status.cooldownTicks() > 0L
                ? ", " + formatTicks(status.cooldownTicks()) + " cooldown"
                : ", ready")).m_130940_(status.active()
                ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            // Each exposed variable of the rule follows on its own deeper-indented purple line,
            // formatted by formatNumber.
            status.variables().forEach((name, value) -> message.m_7220_(
                Component.m_237113_("\n    " + name + " = " + formatNumber(value))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE)));
        }
        ctx.getSource().m_288197_(() -> message, false);
        return statuses.size();
    }

    /**
     * Converts ticks to seconds at 20 ticks per second. For example, 30 ticks gives "1.5s" and 40
     * ticks gives "2s".
     */
    private static String formatTicks(final long ticks) {
        return formatNumber(ticks / 20.0D) + "s";
    }

    /**
     * Values within 0.001 of a whole number print with no decimals and everything else with one:
     * 3.0004 gives "3" and 1.5 gives "1.5". Locale.ROOT keeps the decimal point a dot whatever the
     * server locale.
     */
    private static String formatNumber(final double value) {
        return String.format(Locale.ROOT,
            Math.abs(value - Math.rint(value)) < 0.001D ? "%.0f" : "%.1f", value);
    }

    /**
     * Puts a newline between lines and none after the last; an empty list gives an empty
     * component.
     */
    private static @NotNull Component joinLines(final @NotNull List<Component> lines) {
        var result = Component.m_237119_();
        for (int index = 0; index < lines.size(); index++) {
            if (index > 0) result.m_7220_(Component.m_237113_("\n"));
            result.m_7220_(lines.get(index));
        }
        return result;
    }

    /**
     * Reloads combat data from the server's resources first and only then reads the counts, so the
     * reply and the returned trait count describe the new data.
     */
    private static int reloadTraits(final @NotNull CommandContext<CommandSourceStack> ctx) {
        CombatDataReloadHandler.reload(ctx.getSource().m_81377_());
        int traits = PBEventCombatTraits.ids().size();
        int bindings = PBEventCombatTraits.bindingCount();
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Reloaded " + traits + " combat trait(s) and "
                + bindings + " binding(s)."),
            true
        );
        return traits;
    }

    /**
     * Reads the count before clearing, since the stamps are gone afterwards. There is no held-item
     * check, so an empty hand just reports 0 cleared.
     */
    private static int clearTraits(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ItemStack held = ctx.getSource().m_81375_().m_21205_();
        int removed = StackTraits.read(held).size();
        StackTraits.clear(held);
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Cleared " + removed + " stamped trait(s)."),
            true
        );
        return removed;
    }

    /**
     * Exports only the stamped-trait list of the held item, placed under the same key in a fresh
     * compound, so the clipboard text holds that key alone.
     */
    private static int getTraits(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = heldItem(ctx);
        if (held == null) return 0;
        CompoundTag itemTag = held.m_41783_();
        // 9 = list tag, 8 = string tag
        if (itemTag == null || !itemTag.m_128425_("PBETraits", 9)) {
            ctx.getSource().m_81352_(Component.m_237113_(
                "The held item has no stamped PBE combat traits."));
            return 0;
        }

        CompoundTag exported = new CompoundTag();
        // The list is read with string element type, matching the type the presence check above
        // required.
        exported.m_128365_("PBETraits",
            itemTag.m_128437_("PBETraits", 8).m_6426_());
        return copyNbt(ctx, player, "Traits", exported);
    }

    /**
     * Appends one line per trait: the display name, then a dark-grey tail with the raw ID, the
     * rule count and an optional source label. The catalog passes a null label. For example, a
     * stamped trait with 3 rules ends "— ns:path, 3 rule(s), stamped".
     */
    private static void appendTraitLines(
        final @NotNull MutableComponent message,
        final @NotNull List<ResourceLocation> traits,
        final @Nullable String label
    ) {
        for (ResourceLocation trait : traits) {
            int rules = PBEventCombatTraits.ruleCount(trait);
            message.m_7220_(Component.m_237113_("\n  ")).m_7220_(traitName(trait));
            message.m_7220_(Component.m_237113_(String.format(
                " — %s, %d rule(s)%s",
                trait,
                rules,
                label == null ? "" : ", " + label
            )).m_130940_(ChatFormatting.DARK_GRAY));
            // A zero rule count is treated as "not loaded" and marked in red, which catches stamps
            // left behind after a datapack removal.
            if (rules == 0) {
                message.m_7220_(Component.m_237113_(" (not loaded)").m_130940_(ChatFormatting.RED));
            }
        }
    }

    /**
     * Uses the trait's display name when one exists and otherwise the raw ID in grey, so unnamed
     * or unloaded traits still show something readable.
     */
    private static @NotNull Component traitName(final @NotNull ResourceLocation trait) {
        var display = PBEventCombatTraits.display(trait);
        return display == null
            ? Component.m_237113_(trait.toString()).m_130940_(ChatFormatting.GRAY)
            : display.name().m_6881_();
    }

    /**
     * Suggests every loaded trait ID; used for add and describe, where any catalog entry may be
     * typed.
     */
    private static CompletableFuture<Suggestions> suggestCatalogTraits(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final @NotNull SuggestionsBuilder builder
    ) {
        return SharedSuggestionProvider.m_82926_(PBEventCombatTraits.ids(), builder);
    }

    /**
     * Suggests only the held item's stamps, since those are the only IDs that remove can take off.
     */
    private static CompletableFuture<Suggestions> suggestStackTraits(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final @NotNull SuggestionsBuilder builder
    ) {
        // Goes through mainHandItem because suggestions can be asked for by a source that is not a
        // player, where heldItem would throw.
        return SharedSuggestionProvider.m_82926_(StackTraits.read(mainHandItem(ctx)), builder);
    }

    /**
     * Resolves the typed texture and writes it to the held gun as an override; an unresolved name
     * is reported with examples of accepted forms.
     */
    private static int setTexture(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ItemStack held = heldGun(ctx);
        if (held == null) return 0;
        String raw = StringArgumentType.getString(ctx, "texture");
        Optional<ResourceLocation> texture = GunTexture.resolve(raw);
        if (texture.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("'" + raw + "' is not a texture location. "
                + "Try a name such as ak47, or a full namespace:textures/item/name.png."));
            return 0;
        }

        GunTexture.write(held, texture.get());
        ctx.getSource().m_288197_(
            () -> Component.m_237113_(String.format("Set %s texture to %s.",
                held.m_41786_().getString(), texture.get())),
            true
        );
        return 1;
    }

    /**
     * Unlike set and get there is no gun check, so clearing runs on whatever is in the main hand,
     * even nothing.
     */
    private static int clearTexture(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ItemStack held = ctx.getSource().m_81375_().m_21205_();
        GunTexture.clear(held);
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Cleared texture override."),
            true
        );
        return 1;
    }

    /**
     * Exports only the held gun's string texture override, or reports that none is set.
     */
    private static int getTexture(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = heldGun(ctx);
        if (held == null) return 0;
        CompoundTag itemTag = held.m_41783_();
        // 8 = string tag
        if (itemTag == null || !itemTag.m_128425_("PBETexture", 8)) {
            ctx.getSource().m_81352_(Component.m_237113_("The held gun has no PBE texture override."));
            return 0;
        }

        CompoundTag exported = new CompoundTag();
        exported.m_128359_("PBETexture", itemTag.m_128461_("PBETexture"));
        return copyNbt(ctx, player, "Texture", exported);
    }

    /**
     * Writes a bullet tint to the held gun. A missing intensity takes
     * BulletTint.DEFAULT_INTENSITY, and the parts argument becomes a bit mask through
     * BulletTint.parseParts.
     */
    private static int setBulletTint(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final @Nullable Float intensity,
        final @Nullable String parts
    ) throws CommandSyntaxException {
        ItemStack held = heldGun(ctx);
        if (held == null) return 0;
        String rawColor = StringArgumentType.getString(ctx, "color");
        OptionalInt color = GunOverlay.parseColor(rawColor);
        if (color.isEmpty()) {
            return reportBadColor(ctx, rawColor);
        }

        // 没指定部位时默认全染；指定则锁到对应的几个部位
        OptionalInt mask = parts == null ? OptionalInt.of(BulletTint.PARTS_ALL)
            : BulletTint.parseParts(parts);
        // An empty mask here can come only from a typed parts list that would not parse, because
        // the default path always yields a value.
        if (mask.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("'" + parts + "' is not a part list. "
                + "Use all, none, or a comma-separated mix of: "
                + String.join(", ", BulletTint.partNames())));
            return 0;
        }

        // The feedback below reads back from this tint record, so it shows the values as built
        // rather than the raw arguments.
        BulletTint tint = new BulletTint(
            color.getAsInt(),
            intensity != null ? intensity : BulletTint.DEFAULT_INTENSITY,
            mask.getAsInt()
        );
        tint.write(held);
        ctx.getSource().m_288197_(
            () -> Component.m_237113_(String.format("Tinted %s shots %s (intensity %.2f, parts %s).",
                held.m_41786_().getString(),
                GunOverlay.toHex(tint.color()),
                tint.intensity(),
                BulletTint.describeParts(tint.parts()))),
            true
        );
        return 1;
    }

    /**
     * Clears the tint from whatever is in the main hand; there is no gun check, as with the other
     * clear handlers.
     */
    private static int clearBulletTint(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ItemStack held = ctx.getSource().m_81375_().m_21205_();
        BulletTint.clear(held);
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Cleared bullet tint."),
            true
        );
        return 1;
    }

    /**
     * Exports only the held gun's bullet compound; type 10 is a compound tag, as the comment in
     * the check notes.
     */
    private static int getBulletTint(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = heldGun(ctx);
        if (held == null) return 0;
        CompoundTag itemTag = held.m_41783_();
        // 10 = compound tag
        if (itemTag == null || !itemTag.m_128425_("PBEBullet", 10)) {
            ctx.getSource().m_81352_(Component.m_237113_("The held gun has no PBE bullet tint."));
            return 0;
        }

        CompoundTag exported = new CompoundTag();
        exported.m_128365_("PBEBullet", itemTag.m_128469_("PBEBullet").m_6426_());
        return copyNbt(ctx, player, "Bullet", exported);
    }

    /**
     * Offers the shipped skins for the held item, then one more entry: the current override, or a
     * fixed texture path when none is set, so there is always at least one suggestion.
     */
    private static CompletableFuture<Suggestions> suggestTexture(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final @NotNull SuggestionsBuilder builder
    ) {
        ItemStack held = mainHandItem(ctx);
        List<String> options = new ArrayList<>(ShippedSkins.catalogFor(held));
        ResourceLocation current = GunTexture.read(held);
        options.add(current != null ? current.toString() : "pointblank:textures/item/ak47.png");
        return SharedSuggestionProvider.m_82970_(options, builder);
    }

    /**
     * Suggests one colour: the held item's current tint as hex, or 0xFFFFFF when it has none.
     */
    private static CompletableFuture<Suggestions> suggestBulletColor(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final @NotNull SuggestionsBuilder builder
    ) {
        BulletTint current = BulletTint.read(mainHandItem(ctx));
        return SharedSuggestionProvider.m_82967_(
            new String[] {current != null ? GunOverlay.toHex(current.color()) : "0xFFFFFF"}, builder);
    }

    /**
     * Builds the part suggestions: "all", a sample combination "tracer,muzzle", then each part
     * name. The array is two longer than the name list, so 4 part names give 6 options.
     */
    private static CompletableFuture<Suggestions> suggestBulletParts(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final @NotNull SuggestionsBuilder builder
    ) {
        String[] names = BulletTint.partNames();
        String[] options = new String[names.length + 2];
        options[0] = "all";
        options[1] = "tracer,muzzle";
        System.arraycopy(names, 0, options, 2, names.length);
        return SharedSuggestionProvider.m_82967_(options, builder);
    }

    /**
     * Returns the empty stack when the source has no player, so suggestion providers never fail on
     * non-player sources.
     */
    private static @NotNull ItemStack mainHandItem(final @NotNull CommandContext<CommandSourceStack> ctx) {
        var player = ctx.getSource().m_230896_();
        return player != null ? player.m_21205_() : ItemStack.f_41583_;
    }

    /**
     * Builds an overlay from an effect ID plus optional overrides. Each omitted value falls back
     * to the effect's own default, or to GunOverlay.DEFAULT_PIXELATION for pixelation.
     */
    private static int setOverlay(
        @NotNull CommandContext<CommandSourceStack> ctx,
        @Nullable String colorA, @Nullable String colorB,
        @Nullable Float speed, @Nullable Float scale, @Nullable Float pixelation
    ) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = heldGun(ctx);
        if (held == null) return 0;

        String id = StringArgumentType.getString(ctx, "effect");
        GunOverlayEffect effect = GunOverlayEffect.byId(id);
        if (effect == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown effect '" + id
                + "'. Try one of: " + String.join(", ", GunOverlayEffect.ids())));
            return 0;
        }

        // A colour is an error only when one was actually typed; when the argument was absent the
        // empty result falls through to the effect default.
        OptionalInt parsedA = GunOverlay.parseColor(colorA);
        if (colorA != null && parsedA.isEmpty()) {
            return reportBadColor(ctx, colorA);
        }
        OptionalInt parsedB = GunOverlay.parseColor(colorB);
        if (colorB != null && parsedB.isEmpty()) {
            return reportBadColor(ctx, colorB);
        }

        // Intensity has no command argument, so it always comes from the effect. The last value is
        // the player's UUID hash, which is the same each time for a given player.
        GunOverlay overlay = new GunOverlay(
            effect,
            parsedA.orElse(effect.defaultColorA()),
            parsedB.orElse(effect.defaultColorB()),
            speed != null ? speed : effect.defaultSpeed(),
            effect.defaultIntensity(),
            scale != null ? scale : effect.defaultScale(),
            pixelation != null ? pixelation : GunOverlay.DEFAULT_PIXELATION,
            player.m_20148_().hashCode()
        );
        overlay.write(held);
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
            "Applied '%s' overlay to %s (%s -> %s, speed %.2f, scale %.1f, pixelation %.1f).",
            effect.id(),
            held.m_41786_().getString(),
            GunOverlay.toHex(overlay.colorA()),
            GunOverlay.toHex(overlay.colorB()),
            overlay.speed(),
            overlay.scale(),
            overlay.pixelation()
        )), true);
        return 1;
    }

    /**
     * Applies a named preset. The optional speed, scale and pixelation are passed on as null when
     * omitted, and the preset builds the overlay with the player's UUID hash as the last value,
     * just as setOverlay does.
     */
    private static int applyPreset(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final @Nullable Float speed,
        final @Nullable Float scale,
        final @Nullable Float pixelation
    ) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = heldGun(ctx);
        if (held == null) return 0;

        String name = StringArgumentType.getString(ctx, "preset");
        GunOverlayPreset preset = GunOverlayPreset.byId(name);
        if (preset == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown preset '" + name
                + "'. Try one of: " + String.join(", ", GunOverlayPreset.ids())));
            return 0;
        }

        GunOverlay overlay = preset.toOverlay(player.m_20148_().hashCode(), speed, scale, pixelation);
        overlay.write(held);
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
            "Applied preset '%s' (%s) to %s (%s -> %s, speed %.2f, scale %.1f, pixelation %.1f).",
            preset.id(),
            preset.effect().id(),
            held.m_41786_().getString(),
            GunOverlay.toHex(overlay.colorA()),
            GunOverlay.toHex(overlay.colorB()),
            overlay.speed(),
            overlay.scale(),
            overlay.pixelation()
        )), true);
        return 1;
    }

    /**
     * Returns the main-hand stack, or null after reporting when the hand is empty. Fetching the
     * player throws for a source that is not a player, which Brigadier reports as the command's
     * error.
     */
    private static @Nullable ItemStack heldItem(
        final @NotNull CommandContext<CommandSourceStack> ctx
    ) throws CommandSyntaxException {
        ItemStack held = ctx.getSource().m_81375_().m_21205_();
        if (held.m_41619_()) {
            ctx.getSource().m_81352_(Component.m_237113_("Hold an item in your main hand."));
            return null;
        }

        return held;
    }

    /**
     * Accepts only a stack whose item is a GunItem; an empty hand fails the same test and gets the
     * same message.
     */
    static @Nullable ItemStack heldGun(
        final @NotNull CommandContext<CommandSourceStack> ctx
    ) throws CommandSyntaxException {
        ItemStack held = ctx.getSource().m_81375_().m_21205_();
        if (!(held.m_41720_() instanceof GunItem)) {
            ctx.getSource().m_81352_(Component.m_237113_("Hold a Point Blank gun in your main hand."));
            return null;
        }

        return held;
    }

    /**
     * The upper bound 0xFFFFFF is joined as an int, so the message reads "0-16777215". Always
     * returns 0 so callers can return its result directly as a failure.
     */
    private static int reportBadColor(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final @NotNull String raw
    ) {
        ctx.getSource().m_81352_(Component.m_237113_("'" + raw
            + "' is not a colour. Use hex such as 0xFF8A18 or FF8A18, or a decimal 0-" + 0xFFFFFF + "."));
        return 0;
    }

    /**
     * Suggests the chosen effect's default colour A or colour B as hex, picked by the primary
     * flag; falls back to 0xFFFFFF.
     */
    private static CompletableFuture<Suggestions> suggestColor(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final @NotNull SuggestionsBuilder builder,
        final boolean primary
    ) {
        GunOverlayEffect effect = null;
        // Brigadier's getString throws IllegalArgumentException when the "effect" argument is not
        // in this context, so a failed lookup leaves effect null and the fallback applies.
        try {
            effect = GunOverlayEffect.byId(StringArgumentType.getString(ctx, "effect"));
        } catch (IllegalArgumentException ignored) {

        }

        String suggestion = effect != null
            ? GunOverlay.toHex(primary ? effect.defaultColorA() : effect.defaultColorB())
            : "0xFFFFFF";
        return SharedSuggestionProvider.m_82967_(new String[] {suggestion}, builder);
    }

    /**
     * Clears the overlay from whatever is in the main hand, with no gun check.
     */
    private static int clearOverlay(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ItemStack held = ctx.getSource().m_81375_().m_21205_();
        GunOverlay.clear(held);
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Cleared overlay."),
            true
        );
        return 1;
    }

    /**
     * Exports the held gun's overlay compound alone, or reports that none is set.
     */
    private static int getOverlay(final @NotNull CommandContext<CommandSourceStack> ctx)
        throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = heldGun(ctx);
        if (held == null) return 0;
        CompoundTag itemTag = held.m_41783_();
        // Tag type 10 is compound, the same check that getBulletTint makes for its own key.
        if (itemTag == null || !itemTag.m_128425_("PBEOverlay", 10)) {
            ctx.getSource().m_81352_(Component.m_237113_("The held gun has no PBE overlay."));
            return 0;
        }

        // 只导出覆盖这一项自己的 NBT，不把整件枪都复制出来
        CompoundTag exported = new CompoundTag();
        exported.m_128365_("PBEOverlay", itemTag.m_128469_("PBEOverlay").m_6426_());
        return copyNbt(ctx, player, "Overlay", exported);
    }

    /**
     * 把一段 NBT 复制到玩家的剪贴板，并在聊天栏回显一份可点击的副本。
     */
    static int copyNbt(
        final @NotNull CommandContext<CommandSourceStack> ctx,
        final @NotNull ServerPlayer player,
        final @NotNull String label,
        final @NotNull CompoundTag exported
    ) {
        // The compound's string form is SNBT text, which is used both for the network copy and for
        // the chat echo, so the two match.
        String snbt = exported.toString();
        PBEventsNetwork.copyToClipboard(player, snbt);

        // The echoed text also copies on click, so the player can copy again if the network copy
        // was missed.
        Component copyable = Component.m_237113_(snbt)
            .m_130938_(style -> style
                .m_178520_(0x55FFFF)
                .m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, snbt))
                .m_131144_(new HoverEvent(
                    HoverEvent.Action.f_130831_,
                    Component.m_237113_("Click to copy again")
                )));

        ctx.getSource().m_288197_(
            () -> Component.m_237113_(label + " NBT copied to clipboard: ").m_7220_(copyable),
            false
        );
        return 1;
    }

    /**
     * For each target player, resets every attribute registered in PBEventAttributes. Attributes a
     * player has no instance for are skipped.
     */
    private static int resetAttributes(
        @NotNull CommandContext<CommandSourceStack> ctx,
        final @NotNull Collection<ServerPlayer> targets
    ) throws CommandSyntaxException {
        for (ServerPlayer player : targets) {
            for (RegistryObject<Attribute> attribute : PBEventAttributes.ATTRIBUTES.getEntries()) {
                AttributeInstance instance = player.m_21051_(attribute.get());
                if (instance != null) {
                    instance.m_22132_();
                }
            }
        }

        // The reported count is the number of targets, not the number of attributes changed, so a
        // player with no instances still counts.
        int count = targets.size();
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Reset PointBlankEvents attributes for " + count + " player(s)."),
            true
        );
        return count;
    }
}
